package com.lanvino.common.controller.settings.core;

import android.text.TextUtils;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingOwner;
import com.lanvino.common.controller.settings.core.storage.ESettingDataOrigin;
import com.lanvino.common.controller.settings.core.storage.SettingDataRecord;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.core.types.SettingType;
import com.lanvino.common.controller.settings.core.utils.SettingsLog;

import java.util.EnumSet;

/**
 * The SettingDataRecord object contains the raw record data and is
 * designed to be any easily loaded and saved within a collection.
 * <p/>
 * SettingData is the object which contains and manages the deserialized
 * setting data and value.  This object manages information collected
 * about each setting from the permanent storage location including its
 * data type, owner type and data origin.  It also performs a variety of
 * tasks such as conflict checking.
 */
public class SettingData extends SettingDataRecord {

    private static final String TAG = "SettingData";

    private ESetting mSetting;
    private ESettingDataOrigin mOrigin;
    private EnumSet<ESettingDataConflict> mConflicts;
    private ESettingOwner mOwnerType;
    private AbstractSettingValue mValue;
    private ESettingDataPendingStorageAction mPendingStorageAction = ESettingDataPendingStorageAction.None;

    /**
     * The set is created lazily. hasConflicts() and hasConflict() read the field directly so a
     * query never allocates.
     */
    public EnumSet<ESettingDataConflict> getConflicts(){
        if( mConflicts == null )
            mConflicts = EnumSet.noneOf(ESettingDataConflict.class);
        return mConflicts;
    }

    /**
     * Create an empty setting.
     */
    public SettingData() {}

    /**
     * Create a setting data container with known data.
     *
     * @param setting The represented setting
     * @param owner The owner of the setting
     * @param value The value to save within the setting
     * @param origin The origin from which this setting is derived
     */
    public SettingData(ESetting setting,
                       String owner,
                       AbstractSettingValue value,
                       ESettingDataOrigin origin){

        //Start with an ID of 0
        this.setId(0L);

        // The record fields stay empty until serialize() copies these into them.
        this.mSetting = setting;
        this.setOwner(owner);
        this.mValue = value;
        this.mOrigin = origin;
    }

    /**
     * Serialize the mSetting into a record.
     *
     * @param isNew Clear the local deserialized data after serializing
     */
    public synchronized void serialize(boolean isNew){
        // Any missing input leaves the record unchanged from its previous contents.
        if( mSetting == null ){
            SettingsLog.e(TAG,
                    "serialize() - setting is null");
            return;
        }

        if( mValue == null ){
            SettingsLog.e(TAG,
                    "serialize() - setting value is null");
            return;
        }

        if( mOrigin == null ){
            SettingsLog.e(TAG,
                    "serialize() - origin is null");
            return;
        }

        //Check for owner
        if( getOwner() == null ){
            SettingsLog.e(TAG,
                    "serialize() - owner is null");
            return;
        }

        //Serialize the actual setting value and setup the type ID
        setSettingStr(mSetting.name());
        // The stored owner type and type id come from the setting's declared owner and type, not
        // from mOwnerType or the value's own type.
        setOwnerTypeStr(mSetting.getOwner().name());
        setData(mValue.serialize());
        setDataTypeId(mSetting.getType().getTypeId());
        setOriginStr( mOrigin.name() );

        //Clear local data to free memory
        if( isNew ){
            // After this only the record fields are kept, and the getters return null until
            // deserialize() runs.
            mSetting = null;
            mValue = null;
            mOwnerType = null;
            mOrigin = null;
        }
    }

    /**
     * Deserialize operation converts the data and data type into a true
     * mSetting value.  The data type must be correct and valid in order to
     * deserialize any mSetting record.  Otherwise, the system has no way to
     * know what object the record should become.
     *
     * @param cleanRecord Flag to indicate the record should be cleared
     */
    public synchronized void deserialize(boolean cleanRecord){
        //Do not deserialize a setting which has already been deserialized
        if( getData() == null
                || getDataTypeId() == null ) {

            // Null data or type id means the record was never filled or was already cleaned by an
            // earlier deserialize(true). A set setting and value mark the second case, so this
            // return is not an error then.
            if( mSetting == null || mValue == null ) {
                SettingsLog.e(TAG,
                        "deserialize() - setting serialized data and/or type are null: " + mSetting);
            }
            else {
                SettingsLog.i(TAG,
                        "deserialize() - setting has already been deserialized on another thread: " + mSetting);
            }
            return;
        }

        //Get the associated mSetting value
        mSetting =  ESetting.getValue(getSettingStr());

        //Check if a mSetting was found.  If a mSetting was not found then the setting
        //is invalid because there is no data type associated.
        if( mSetting == null)
            getConflicts().add(ESettingDataConflict.InvalidSetting);

        //Parse the owner type
        mOwnerType = ESettingOwner.valueOf( getOwnerTypeStr() );

        //Check for an owner mismatch
        if( mSetting != null
                && mSetting.getOwner() != mOwnerType )
            getConflicts().add(ESettingDataConflict.OwnerTypeConflict);

        //Check for a null or empty string and warn
        if( TextUtils.isEmpty(getOriginStr())){
            // An empty origin leaves mOrigin null, and serialize() refuses a null origin, so
            // setOrigin() must be called before writing it back.
            mOrigin = null;
            SettingsLog.w(TAG,
                    "deserialize() - origin string is null or empty");
        }
        else {
            mOrigin = ESettingDataOrigin.valueOf(getOriginStr());
        }

        //Get the data type and check for a type conflict
        SettingType dataType = SettingType.getType(getDataTypeId());
        if( dataType == null ) {
            getConflicts().add(ESettingDataConflict.InvalidType);
            // An unknown type id stops here, leaving mValue untouched and the record uncleared.
            return;
        }

        //Compare the type of this setting with the stored data type
        if( mSetting != null
                && !mSetting.getType().equals( dataType ) )
            getConflicts().add(ESettingDataConflict.TypeConflict);

        //Deserialize the data string with the type information derived from the data type mId
        AbstractSettingValue value = dataType.getInstance();
        // If parsing throws, the partly filled instance is still stored as mValue, and the raw
        // record is kept so the stored data survives.
        try {
            value.deserialize( getData() );
        }
        catch(Exception e){
            //If an exception is received during deserialization then ensure the record is not
            //cleaned
            cleanRecord = false;
            SettingsLog.e(TAG, "Could not deserialize setting: " + getSettingStr() + "\n" + e);
        }

        //Save the newly deserialize data
        mValue = value;

        //Clear the record only if requested and no conflicts were found
        if( cleanRecord
                && (mConflicts == null || mConflicts.isEmpty()) ){

            //Clear the serialized record data
            setSettingStr(null);
            // This runs only when no conflicts were recorded. A clean record has all five fields
            // null, so a later deserialize() returns early without re-parsing.
            setOwnerTypeStr(null);
            setData(null);
            setDataTypeId(null);
            setOriginStr(null);
        }
    }

    public boolean hasConflicts(){
        return mConflicts != null && !mConflicts.isEmpty();
    }

    public boolean hasConflict( ESettingDataConflict type ){
        return mConflicts != null && mConflicts.contains(type);
    }

    /**
     * Method to resolve all conflicts currently being tracked and
     * indicate a pending action for this setting
     *
     * @param pendingStorageAction The storage action to take after all conflicts have been resolved
     */
    public void resolveAllConflicts(ESettingDataPendingStorageAction pendingStorageAction){
        // Clearing does not touch storage. The caller acts on the recorded pending action.
        if( mConflicts != null )
            mConflicts.clear();

        mPendingStorageAction = pendingStorageAction;
    }

    /**
     * Method to resolve one conflict being tracked and
     * indicate a pending action for this setting
     *
     * @param pendingStorageAction The storage action to take after the conflict has been resolved
     */
    public void resolveConflict(ESettingDataConflict conflict, ESettingDataPendingStorageAction pendingStorageAction){
        if( mConflicts != null )
            mConflicts.remove(conflict);

        mPendingStorageAction = pendingStorageAction;
    }


    public void resolveUpgrade() {
        // Marks the record for rewrite without clearing any tracked conflicts.
        mPendingStorageAction = ESettingDataPendingStorageAction.Write;
    }

    public ESettingDataPendingStorageAction getPendingStorageAction(){
        return mPendingStorageAction;
    }

    public ESetting getSetting() {
        return mSetting;
    }

    public ESettingOwner getOwnerType() {
        return mOwnerType;
    }

    public ESettingDataOrigin getOrigin() {
        return mOrigin;
    }

    public void setOrigin(ESettingDataOrigin origin){
        mOrigin = origin;
    }

    public AbstractSettingValue getValue() {
        return mValue;
    }

    public synchronized void setValue(AbstractSettingValue value){
        //Reject values whose type doesn't match the setting
        if( !value.getType().equals(mSetting.getType())){
            SettingsLog.e(TAG, "setValue() - invalid setting value type");
            throw new RuntimeException("setValue() - invalid setting value type");
        }
        mValue = value;
    }

    public enum ESettingDataPendingStorageAction {

        None,
        Write,
        Delete

    }

    public enum ESettingDataConflict {

        InvalidSetting,
        InvalidType,
        TypeConflict,
        OwnerTypeConflict,
        InvalidData

    }

}
