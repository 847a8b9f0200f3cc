package com.lanvino.voip.ui.main.calllog.callloglist.models.group

/** A call log row: a group the user may open (expand) and select. */
abstract class GroupItem {
    var isExpanded = false
    var isSelected = false
}
