/*
 * Hosts the main screen and its startup work: remote config, ads, a background download of
 * templates and assets, and the notification permission request, followed by a splash screen and
 * then the navigation scaffold. Layouts reach the editor through launchManga, which serializes the
 * layout to JSON in an intent extra. Deep links are read after the splash on a cold start and in
 * onNewIntent on a warm one. Both kinds resolve a layout id against the layouts bundled in assets.
 * Each resume records the current time in shared preferences.
 */
package com.belnolor.comicmaker

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.net.toUri
import androidx.navigation.compose.rememberNavController
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.remoteConfigSettings
import com.google.gson.Gson
import com.belnolor.comicmaker.aitools.RemoteAssetsLoader
import com.belnolor.comicmaker.helper.loadLayoutsFromAssets
import com.belnolor.comicmaker.models.MangaLayout
import com.belnolor.comicmaker.remote.RemoteAssetsHelper
import com.belnolor.comicmaker.ui.compose.CustomSplashScreen
import com.belnolor.comicmaker.ui.compose.MangaBottomNavBar
import com.belnolor.comicmaker.ui.compose.MangaNavHost
import com.belnolor.comicmaker.ui.screens.LayoutsScreen
import com.belnolor.comicmaker.ui.theme.ComicMakerTheme
import com.belnolor.comicmaker.ui.walkthrough.WalkthroughHome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Works from any Context. The layout travels as a Gson JSON string under the "layout_model" extra.
 */
@Suppress("unused")
fun launchManga(context: Context, layout: MangaLayout) {
    // Convert the model object to a JSON string
    val json: String = Gson().toJson(layout)
    val activityIntent = Intent(context, EditorActivity::class.java)
    activityIntent.putExtra("layout_model", json)
    context.startActivity(activityIntent)
}

class MainActivity : ComponentActivity() {

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * activity result API requires. A grant fetches the token; a denial does nothing more.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                checkFCMToken()
            }
        }

    /**
     * A zero minimum fetch interval makes each fetchAndActivate call go to the backend instead of
     * returning cached values. Neither the fetch nor the token request is awaited here.
     */
    private fun setupRemoteConfig() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()

        val configSettings = remoteConfigSettings {
            minimumFetchIntervalInSeconds = 0
        }

        remoteConfig.setConfigSettingsAsync(configSettings)


        remoteConfig.fetchAndActivate()

        // Only the token's length is logged, never the token itself, and a failed task is dropped
        // without logging.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                return@OnCompleteListener
            } else {
                // Get new FCM registration token
                val token = task.result

                Log.d("TAG", "TOken received, length = ${token?.length ?: 0}")
            }
        })
    }

    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupRemoteConfig()
        val remoteAssetsLoader = RemoteAssetsLoader(this)
        MobileAds.initialize(this) {}
        checkRemoteAssets(remoteAssetsLoader)

        enableEdgeToEdge()

        requestNotif()


        setContent {

            var showSplash by remember { mutableStateOf(true) }
            var showLayouts by remember { mutableStateOf(false) }
            var isDownloadingAssets by remember { mutableStateOf(false) }

            // Runs once for this composition and copies the loader's LiveData into Compose state,
            // so the download notice follows each value the loader posts.
            LaunchedEffect(Unit) {
                remoteAssetsLoader.isDownloadingAssets.observeForever {
                    isDownloadingAssets = it

                }
            }

            // The deep link is checked only when the splash completes, so a cold-start link opens
            // the editor only after the splash has run.
            if (showSplash) {
                ComicMakerTheme {
                    CustomSplashScreen {
                        showSplash = false
                        checkDeeplink(intent)
                    }
                }
            } else {
                ComicMakerTheme {

                    val navController = rememberNavController()
                    Scaffold(
                        bottomBar = {
                            MangaBottomNavBar(navController = navController)
                        }
                    ) { innerPadding ->
                        Box(modifier = Modifier.padding(innerPadding)) {
                            MangaNavHost(
                                navController = navController,
                                context = this@MainActivity
                            )

                            if (isDownloadingAssets) {
                                Box(Modifier.align(Alignment.TopCenter)) {
                                    Text(
                                        text = "Downloading required assets in background...",
                                        color = Color.Gray,
                                        fontSize = 10.sp
                                    )
                                }
                            }
                        }

                        if (showLayouts) {
                            ModalBottomSheet(
                                onDismissRequest = { showLayouts = false },
                            ) {
                                BoxWithConstraints(Modifier.fillMaxWidth().heightIn(max = 700.dp)) {
                                    LayoutsScreen(
                                        onLayoutSelected = { selectedLayout ->
                                            // Handle layout selection
                                            launchManga(this@MainActivity, selectedLayout)
                                            showLayouts = false
                                        }
                                    )
                                }
                            }

                        }
                    }

                    // Finishing the walkthrough opens the editor with the bundled layout whose id
                    // is "004".
                    WalkthroughHome(
                        onFinish = {
                            launchMangaWithLayoutID("004")
                        }
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        checkDeeplink(intent) // handle warm launches
    }

    /**
     * Uses the intent's data URI first and falls back to a "dl" string extra parsed as a URI. A
     * URI whose query holds id=004 launches layout "004". Intents with neither source, or with no
     * id parameter, are ignored.
     */
    private fun checkDeeplink(intent: Intent) {
        val uri = (intent.data ?: intent.extras?.getString("dl")?.toUri())
        val layoutId = uri?.getQueryParameter("id")
        if (layoutId != null) {
            launchMangaWithLayoutID(layoutId)
        }
    }

    /**
     * Reads the full layout list from assets on every call and takes the first entry with a
     * matching id. An unknown id launches nothing.
     */
    private fun launchMangaWithLayoutID(layoutId: String) {
        val layout = loadLayoutsFromAssets(this).find { it.id == layoutId }
        layout?.let {
            launchManga(this, it)
        }
    }

    /**
     * The coroutine runs on IO in a scope not tied to the activity lifecycle, so it carries on if
     * the activity is destroyed. Templates are checked before assets are prepared because both
     * calls run one after the other in the same coroutine.
     */
    private fun checkRemoteAssets(remoteAssetsLoader: RemoteAssetsLoader) {
        val helper = RemoteAssetsHelper(this)

        CoroutineScope(Dispatchers.IO).launch {
            helper.checkAndUpdateTemplates()
            remoteAssetsLoader.prepareAssets()
        }
    }

    /**
     * Runtime notification permission exists only from Android 13 (TIRAMISU). There the token is
     * fetched at once if permission is already granted; otherwise the launcher asks, and its
     * callback fetches on grant.
     */
    private fun askNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                checkFCMToken()
            } else {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // Reached on every API level and every permission outcome, so devices that need no runtime
        // permission still fetch the token.
        checkFCMToken()
    }

    /**
     * Requests the current messaging registration token asynchronously. A failure is logged with
     * its exception and then dropped; a success logs only the token length.
     */
    private fun checkFCMToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("TAG", "Fetching FCM registration token failed", task.exception)
                return@addOnCompleteListener
            }

            val token = task.result
            Log.d("TAG", "Token received, length = ${token?.length ?: 0}")


        }
    }

    private fun requestNotif() {
        askNotificationPermission()
    }

    /**
     * Writes the wall-clock time of each return to the foreground under "last_open_time" in the
     * private "user_activity" preferences. The edit extension applies the write asynchronously by
     * default.
     */
    override fun onResume() {
        super.onResume()
        val prefs = getSharedPreferences("user_activity", MODE_PRIVATE)
        prefs.edit {
            putLong("last_open_time", System.currentTimeMillis())
        }
    }

}
