/*
 * Sets up the main screen: a toolbar used as the action bar, a navigation drawer and a navigation
 * host fragment, all bound to one NavController. Drawer selections and the Up button both navigate
 * through that controller. onCreate must build appBarConfiguration before onSupportNavigateUp
 * reads it.
 */
package space.melrevel.ward

import android.os.Bundle
import android.view.Menu
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.navigation.NavigationView
import space.melrevel.ward.ui.BleScanActivity

class MainActivity : BleScanActivity() {

    private lateinit var appBarConfiguration: AppBarConfiguration

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        val navView: NavigationView = findViewById(R.id.nav_view)
        val navController = findNavController(R.id.nav_host_fragment)
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        appBarConfiguration = AppBarConfiguration.Builder(
            setOf(
                R.id.nav_home, R.id.nav_gallery
            )
        ).setDrawerLayout(drawerLayout).setFallbackOnNavigateUpListener { false }.build()
        // The action bar title and its Up or drawer icon follow the current destination. On
        // nav_home and nav_gallery the icon opens the drawer instead of going up.
        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment)
        // When the controller cannot go up, the fallback listener returns false, so the activity's
        // default Up handling is tried next.
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }
    
    object Constants {
        const val TAG = "BleScanner"
    }

}
