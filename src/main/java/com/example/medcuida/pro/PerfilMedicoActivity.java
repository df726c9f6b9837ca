package com.example.medcuida.pro;

import android.os.Bundle;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * The signed-in doctor's profile: MainActivity opened on its profile panel, so the panel's
 * loading, editing and logout serve here too.
 */
public class PerfilMedicoActivity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BottomNavigationView bottomNav = findViewById(R.id.bottom_navigation);
        bottomNav.setSelectedItemId(R.id.nav_perfil);
    }
}
