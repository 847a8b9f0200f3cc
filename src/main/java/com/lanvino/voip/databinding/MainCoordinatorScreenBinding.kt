package com.lanvino.voip.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewbinding.ViewBinding
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lanvino.voip.R

/**
 * Binding for main_coordinator_screen: the drawer layout, the container of the screens shown in it and the navigation
 * between the top screens.
 */
class MainCoordinatorScreenBinding private constructor(
    private val rootView: DrawerLayout,
    val mainCoordinatorContent: FrameLayout,
    val mainCoordinatorNavigation: BottomNavigationView,
) : ViewBinding {

    override fun getRoot(): DrawerLayout = rootView

    companion object {
        fun inflate(inflater: LayoutInflater): MainCoordinatorScreenBinding {
            val root = inflater.inflate(R.layout.main_coordinator_screen, null, false) as DrawerLayout
            return MainCoordinatorScreenBinding(root, root.findViewById(R.id.main_coordinator_content),
                root.findViewById(R.id.main_coordinator_navigation))
        }
    }
}
