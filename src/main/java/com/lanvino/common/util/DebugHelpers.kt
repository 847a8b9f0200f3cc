/*
 * Renders an object graph as indented text by recursive reflection, and prints the first rows of a
 * Cursor as fixed-width columns. dumpToString starts dumpValue at level 0. dumpValue writes
 * strings and boxed numbers on one line, walks collections and arrays one element at a time, and
 * otherwise lists each non-static field of the object's own class.
 */
package com.lanvino.common.util

import android.database.Cursor
import java.lang.reflect.Modifier

private fun dumpValue(sb:StringBuilder, obj: Any?, level:Int){
    // Levels 0 through 7 are dumped; at level 8 a marker line replaces the value, which also stops
    // objects that refer to each other from recursing forever.
    if (level>7){
        sb.appendLine("level too deep")
    }else if( obj == null ) {
        sb.appendLine("(null)")
    }
    else if( obj is String ) {
        if (obj.isEmpty()) {
            // Writes a marker so an empty string is not shown as a blank line.
            sb.appendLine("(\"\")")
        }else
            sb.appendLine(obj)
    }else if( obj.javaClass.isPrimitive ) {
        sb.appendLine(obj)
    }
    else if( obj is Int ) {
        sb.appendLine(obj)
    }
    else if( obj is Boolean ) {
        sb.appendLine(obj)
    }
    else if( obj is Double ) {
        sb.appendLine(obj)
    }
    else if( obj is Long ) {
        sb.appendLine(obj)
    }
    else if( obj is Iterable<*> ) {
        // Elements go one level deeper but get no indent of their own; only field names are
        // indented.
        obj.forEach { dumpValue(sb, it, level+1) }
    }
    else if( obj is List<*> ) {
        obj.forEach { dumpValue(sb, it, level+1 ) }
    }
    else if ((obj as? Array<Any>) != null) {
        (obj as? Array<Any>)!!.forEach { dumpValue(sb, it, level+1) }
    }
    else if ((obj as? IntArray) != null) {
        (obj as? IntArray)!!.forEach { dumpValue(sb, it, level+1) }
    }
    else{
        sb.appendLine()
        // declaredFields holds only fields declared by this class, so inherited fields are not
        // listed.
        obj.javaClass.declaredFields.forEach{ fld->
            if( !Modifier.isStatic(fld.modifiers) ){
                // The indent is level*2 spaces: level 0 gives the empty range 1..0 and no indent,
                // and level 2 gives 4 spaces.
                sb.append((1..(level*2)).map { " " }.joinToString(""))
                // Names are padded to 12 characters so values line up; longer names are not cut.
                sb.append(fld.name.padEnd(12))
                sb.append(": ")
                // This makes private fields readable; get can still throw if access is refused.
                fld.isAccessible = true
                val v = fld.get(obj)
                try {
                    dumpValue(sb, v, level+1)
                }catch (err:Throwable){
                    throw err
                }
            }
        }
    }
}

fun dumpToString( obj:Any?): String{
    return StringBuilder().also { dumpValue(it, obj, 0) }.toString()
}

/**
 * Prints a header of column names, then at most 100 rows; a null or empty cursor prints nothing.
 * The cursor is left on the last printed row.
 */
fun dumpCursor( c: Cursor?) {
    c?: return
    if( !c.moveToFirst() )
        return

    fun format( s:String? ): String{
        val s=s?:""
        // Every cell is exactly 15 characters: a 20-character value keeps its first 15, "id" gets
        // 13 trailing spaces, and null becomes 15 spaces.
        if( s.length>15 )
            return s.substring(0, 15)
        else {
            return s.padEnd(15)
        }
    }

    val sb=StringBuilder()
    for(i in 0..(c.columnCount-1))
        sb.append(format(c.getColumnName(i)))
    sb.appendLine()
    var t=0
    do {
        for(i in 0..(c.columnCount-1))
            sb.append(format(c.getString(i)))
        sb.appendLine()
        t++
    }while( t<100 && c.moveToNext() )
    val text=sb.toString()
    print(text)
}
