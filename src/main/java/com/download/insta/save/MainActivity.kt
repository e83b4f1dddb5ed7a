/*
 * Runs the main screen: a two-tab ViewPager, a navigation drawer, and a toolbar menu that switches
 * the history fragment in and out of a selection state, plus storage permission prompts and ads
 * shown on exit. A back press goes through a chain that stops at the first step that applies:
 * close the drawer, leave selection, show the prompt dialog, show the loaded native ad, and only
 * then finish. The menu item fields are assigned in onCreateOptionsMenu, so the helpers that
 * toggle them catch the exception thrown when they run before the menu exists. Each resume
 * requests a new native ad and destroys the old one; onDestroy releases the last one.
 */
package com.download.insta.save

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager

import com.appkit.core.dialog.PromptDialog
import com.appkit.core.stats.ActivityTracker
import com.download.insta.common.InstaHelper
import com.download.insta.save.help.HelpActivity
import com.download.insta.save.viewmodel.HistoryFragment
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.module.common.admob.TemplateView
import com.module.common.admob.TemplateViewStyle

/**
 * Registered in onCreate as the drawer's item listener, so every drawer tap reaches
 * onNavigationItemSelected.
 */
class MainActivity : AppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener {

    /**
     * The "url" extra of the launching intent, replaced in onNewIntent; null when the intent has
     * no such extra.
     */
    var urlStr: String? = null
    /**
     * onRequestPermissionsResult only counts a result as success when it carries this code.
     */
    val PERMISSION_REQUEST_CODE = 1001  // 唯一的请求码
    /**
     * Becomes true when no storage permission is missing at request time, or when the grant
     * callback reports no denial; only this class can set it.
     */
    var permissionGranted = false  // 用于跟踪权限是否授予
        private set
    /**
     * These four lateinit items are filled in onCreateOptionsMenu; reading one earlier throws, so
     * callers either check isInitialized or use try/catch.
     */
    private lateinit var mUndoMenuItem: MenuItem
    private lateinit var mSelectAllOrUnselectMenuItem: MenuItem
    private lateinit var mEntrySelectStateMenuItem: MenuItem
    private lateinit var mDeleteMenuItem: MenuItem
    /**
     * Starts false, and tryShowInterstitial shows nothing until something sets it to true.
     */
    var interstitialEnabled = false

    /**
     * Captured in onCreate as tabs 0 and 1 so the tab listener can tell them apart by equality.
     */
    var secondTab: TabLayout.Tab? = null
    var firstTab: TabLayout.Tab? = null


    /**
     * Must be assigned before any selection or delete menu action runs, or the access throws.
     */
    lateinit var historyFragment: HistoryFragment
    /**
     * Badge on the second tab. It is hidden at start, hidden again when that tab is selected, and
     * toggled from outside through setBadgeVisible.
     */
    var badge: BadgeDrawable? = null
        private set
    private var viewPager: ViewPager? =null
    /**
     * The most recently loaded native ad. When it is non-null, a back press shows the ad dialog
     * instead of finishing.
     */
    private var mNativeAd: UnifiedNativeAd?=null



    /**
     * A fresh ad is requested on every resume, so the exit dialog shows the latest one loaded.
     */
    override fun onResume() {

        super.onResume()
        // Paired with ActivityTracker.onPause in onPause.
        ActivityTracker.onResume(this)
        loadNativeAd()
        InstaHelper.log("MainActivity onResume")

    }

    override fun onPause() {
        super.onPause()
        ActivityTracker.onPause(this)
        InstaHelper.log("MainActivity onPause")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the ad this activity still holds; this does nothing if no ad ever loaded.
        mNativeAd?.destroy()
        InstaHelper.log("MainActivity onDestroy")
    }

    /**
     * Returns false until the menu exists. After that, a visible select-all item marks the
     * selection state that enterEntrySelectState turns on.
     */
    fun isSelectAllVisible(): Boolean {
        return if (::mSelectAllOrUnselectMenuItem.isInitialized) mSelectAllOrUnselectMenuItem.isVisible else false
    }

    /**
     * Null-safe, so calling it before onCreate creates the badge has no effect.
     */
    fun setBadgeVisible(visible: Boolean) {
        badge?.setVisible(visible)
    }


    private fun loadNativeAd() {
        val unitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        val builder = AdLoader.Builder(this, unitId)
        // The previous ad is destroyed before it is replaced, so at most one loaded ad is held at
        // a time.
        builder.forUnifiedNativeAd { ad -> mNativeAd?.destroy(); mNativeAd = ad }

        val adOptions = NativeAdOptions.Builder().build()

        builder.withNativeAdOptions(adOptions)

        val adLoader = builder.withAdListener(MainActivityAdListener()).build()

        adLoader.loadAd(AdRequest.Builder().build())
    }

    /**
     * Returns false at the first denied entry; for example, [GRANTED, DENIED] returns false at
     * index 1. An empty array returns true, because nothing in it is denied.
     */
    private fun allPermissionsGranted(grantResults: IntArray): Boolean {
        for (result in grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return false
            }
        }
        return true
    }

    /**
     * The dialog cannot be cancelled, so the user must choose. OK asks again while permission is
     * still missing, which can lead back here through onRequestPermissionsResult. No finishes the
     * activity.
     */
    private fun showPermissionDeniedDialog() {
        val builder = AlertDialog.Builder(this)
            .setTitle(R.string.permission_denied)
            .setMessage(R.string.permission_denied_message)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                if (!permissionGranted) {
                    requestStoragePermissions(PERMISSION_REQUEST_CODE)
                }
            }
            .setNegativeButton(android.R.string.no) { _, _ -> finish() }
            .setCancelable(false)
        builder.show()
    }

    /**
     * Requests only the permissions still missing. For example, if write is granted and read is
     * not, only read is requested. When both are already granted, no system dialog appears,
     * onRequestPermissionsResult is not called, and the flag is set directly.
     */
    fun requestStoragePermissions(requestCode: Int) {
        val permissions = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (permissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toTypedArray(), requestCode)
        } else {
            permissionGranted = true  // 权限已经被授予
        }
    }


    /**
     * Shows mNativeAd in a full-width dialog at the bottom of the screen. Closing it by back or by
     * the close button completes the original back press by calling the base onBackPressed.
     */
    private fun showNativeAdDialog() {
        // 创建自定义对话框
        val dialog = Dialog(this, R.style.MyNativeAdDialogStyle)

        // 加载自定义布局
        val dialogLayout = LayoutInflater.from(this).inflate(R.layout.activity_super_dialog, null)
        val template = dialogLayout.findViewById<TemplateView>(R.id.my_template)
        val closeBtn = dialogLayout.findViewById<TextView>(R.id.close_btn)
        InstaHelper.log("onUnifiedNativeAdLoaded")

        // 获取一个样式构造器
        val styles = TemplateViewStyle.Builder().build()

        // 设置模板样式
        template.visibility = View.VISIBLE
        template.setStyles(styles)
        // onBackPressed only calls this method after checking that mNativeAd is non-null.
        template.setNativeAd(mNativeAd)

        // 将布局设置到对话框
        dialog.setContentView(dialogLayout)

        // 设置对话框的宽度为屏幕宽度
        val layoutParams = dialogLayout.layoutParams
        // layoutParams can only be read after setContentView: a view inflated with a null parent
        // has none until it is added to the dialog.
        layoutParams.width = resources.displayMetrics.widthPixels
        dialogLayout.layoutParams = layoutParams

        // 设置对话框的位置，这里设置在屏幕底部
        dialog.window?.setGravity(Gravity.BOTTOM)

        // 设置对话框的进入和退出动画
        dialog.window?.setWindowAnimations(R.style.MyNativeAdDialogAnimation)


        // 显示对话框
        dialog.show()


        // Back dismisses the dialog and consumes the key by returning true. It then runs the base
        // back handling, and if that throws, the process is killed. Other keys return false, so
        // the dialog handles them as usual.
        dialog.setOnKeyListener(object : DialogInterface.OnKeyListener {
            override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss()
                    try {
                        // Calls the base implementation directly, so this activity's back chain is
                        // not re-entered and the ad dialog does not open again.
                        callSuperOnBackPressed()
                    } catch (e: Exception) {
                        android.os.Process.killProcess(android.os.Process.myPid())
                    }
                    return true
                }
                return false
            }
        })

        // 点击关闭按钮直接返回
        closeBtn.setOnClickListener {
            // The close button ends the same way as back, except there is no fallback to killing
            // the process.
            dialog.dismiss()
            callSuperOnBackPressed()
        }
    }

    /**
     * Returns true only when the prompt dialog was actually shown, which stops the back chain. Any
     * exception counts as not shown.
     */
    fun tryShowInterstitial(): Boolean {
        try {
            if (interstitialEnabled &&
                PromptDialog.shouldShow(getApplicationContext())) {
                val dialog = PromptDialog(this)
                dialog.setListener(InterstitialListener())
                dialog.show()
                return true
            }
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * Every branch falls through to close the drawer. Returning false keeps the tapped item from
     * being shown as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.nav_more -> {
                // The non-null assertion relies on MyApplication.onCreate having stored the
                // context, which happens before any activity is created.
                InstaHelper.openUrl(MyApplication.getContext()!!, "market://search?q=pub:Example+Apps+Studio")
            }
            R.id.nav_share -> {
                InstaHelper.shareApp(this)
            }
            R.id.nav_faq -> {
                val intent = Intent(this, HelpActivity::class.java)
                startActivity(intent)
            }
            R.id.nav_send -> {
                // Unlike tryShowInterstitial, this shows the dialog with no listener and no
                // shouldShow or enabled check.
                PromptDialog(this).show()
            }
            R.id.nav_settings -> {
                startActivity(Intent(this, MySettingsActivity::class.java))
            }
        }
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)

        return false
    }

    /**
     * Menu state for the second tab: only the entry item is visible, and the title is blank.
     * Unlike exitSelectionMode, it does not tell the history fragment to leave selection.
     */
    fun resetMenuState() {
        try {
            mEntrySelectStateMenuItem.isVisible = true
            mUndoMenuItem.isVisible = false
            mDeleteMenuItem.isVisible = false
            mSelectAllOrUnselectMenuItem.isVisible = false
            title = ""
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Used when the first tab is selected. It first ends any active selection on the history
     * fragment, then hides all four items and shows the app name.
     */
    fun enterSelectionMode() {
        try {

            // A visible select-all item is the only sign of an active selection, so it is checked
            // before the menu is reset.
            if (mSelectAllOrUnselectMenuItem.isVisible) {
                historyFragment.exitSelectState()
            }
            mEntrySelectStateMenuItem.isVisible = false
            mUndoMenuItem.isVisible = false
            mDeleteMenuItem.isVisible = false
            mSelectAllOrUnselectMenuItem.isVisible = false

            setTitle(R.string.app_name)
        } catch (e: Exception) {

            e.printStackTrace()
        }
    }

    /**
     * Returns the history menu to its entry state and ends the fragment's selection first. Used by
     * back press and by the undo item.
     */
    fun exitSelectionMode() {

        try {

            if (mSelectAllOrUnselectMenuItem.isVisible) {
                historyFragment.exitSelectState()
            }
            mEntrySelectStateMenuItem.isVisible = true
            mUndoMenuItem.isVisible = false
            mDeleteMenuItem.isVisible = false
            mSelectAllOrUnselectMenuItem.isVisible = false

            title = ""
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
    /**
     * Moves with a smooth scroll only from page 1. It does nothing on page 0 or before the pager
     * is set.
     */
    fun resetPagerToFirstPage() {
        // 重置自定义的Pager到第一个页面
        viewPager?.apply {
            if (currentItem == 1) {
                setCurrentItem(0, true)
            }
        }
    }

    /**
     * Puts the history fragment into selection, then shows undo, delete and select-all and hides
     * the entry item. This is the state isSelectAllVisible detects. If the pager or its adapter is
     * null, the cast throws, the exception is caught, and the menu stays as it was.
     */
    private fun enterEntrySelectState() {
        try {


            val sectionsPagerAdapter = viewPager?.adapter as SectionsPagerAdapter
            historyFragment.clickActionBarEntryItem()
            // The adapter's own fragment is only checked for logging; the call above goes through
            // this activity's historyFragment field.
            if (sectionsPagerAdapter.historyFragment == null) {
                InstaHelper.log("sectionsPagerAdapter.historyFragment = null")


            }

            InstaHelper.log("sectionsPagerAdapter.historyFragment?.clickActionBarEntryItem()")
            mEntrySelectStateMenuItem.isVisible = false
            mUndoMenuItem.isVisible = true
            mDeleteMenuItem.isVisible = true
            mSelectAllOrUnselectMenuItem.isVisible = true
        } catch (e: Exception) {
            e.printStackTrace()
            InstaHelper.log("showSelectState " + e.toString())
        }

    }
    /**
     * Gives the dialog listeners a way to run the base back handling without re-entering the
     * override below.
     */
    private fun callSuperOnBackPressed() {
        super.onBackPressed()
    }
    /**
     * For example, with the drawer closed, no selection, the prompt disabled and an ad loaded, a
     * back press opens the ad dialog, and closing that dialog finishes the activity.
     */
    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            if (isSelectAllVisible()) {
                exitSelectionMode()
                return
            }

            if (tryShowInterstitial()) return

            // Without a loaded ad, back falls straight through to the default behaviour.
            if (mNativeAd!= null) {
                showNativeAdDialog()
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * Setup runs in this order: content view, status bar, background service, ads SDK, toolbar,
     * pager and tabs, drawer, permissions, intent extra.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        // Light status bar when not in night mode
        val nightModeFlags = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        if(nightModeFlags!= Configuration.UI_MODE_NIGHT_YES) {
            val decorView = window.decorView
            // Dark status bar icons are used only outside night mode. The assignment replaces any
            // other system UI flags already set.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }



        // ClipService is only started below API 26; a failure to start it is logged and ignored.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O){

            try { startService(Intent(this,ClipService::class.java))}catch (e :Exception){e.printStackTrace()}

        }
        InstaHelper.log("MainActivity onCreate")
        // Runs in onCreate, before the first ad request in onResume.
        MobileAds.initialize(this)
        // Toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setTitle(R.string.app_name)
        toolbar.setTitleTextColor(resources.getColor(R.color.white))
        setSupportActionBar(toolbar)


        // ViewPager
        val sectionsPagerAdapter = SectionsPagerAdapter(this, supportFragmentManager)

        viewPager  = findViewById(R.id.view_pager)
        viewPager?.adapter = sectionsPagerAdapter
        val tabs = findViewById<TabLayout>(R.id.tabs)

        // This creates the tabs from the adapter, which is why getTabAt below must come after it.
        tabs.setupWithViewPager(viewPager)

        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabUnselected(tab: TabLayout.Tab?) {}


            // Selecting the second tab hides its badge and restores the entry menu. Selecting the
            // first tab hides the selection menu. A null tab, or one that matches neither field,
            // does nothing.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                InstaHelper.log("  tab?.text" + tab?.text)
                if (tab?.equals(secondTab) == true) {
                    badge?.setVisible(false)
                    resetMenuState()


                } else if (tab?.equals(firstTab) == true) {
                    enterSelectionMode()
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })

        // getTabAt returns null when that index has no tab, which is why these fields are
        // nullable.
        firstTab = tabs.getTabAt(0)
        secondTab = tabs.getTabAt(1)
        // Creates the badge on the second tab; it stays hidden until setBadgeVisible(true).
        badge = secondTab?.orCreateBadge
        badge?.setVisible(false)
        // Navi drawer
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        val toggle = ActionBarDrawerToggle(
            this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer.addDrawerListener(toggle)
        // Matches the drawer icon to the drawer's current open or closed state.
        toggle.syncState()
        navigationView.setNavigationItemSelectedListener(this)
        // Storage Permission
        if (!permissionGranted) {
            requestStoragePermissions(PERMISSION_REQUEST_CODE)
        }

        val intent = intent
        urlStr = intent?.getStringExtra("url")

        // The return value is discarded; tryShowInterstitial calls this again when it makes its
        // own decision.
        PromptDialog.shouldShow(getApplicationContext())



    }

    /**
     * Fills the lateinit menu fields and returns true so the menu is displayed.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        mDeleteMenuItem = menu.findItem(R.id.action_delete)
        mEntrySelectStateMenuItem = menu.findItem(R.id.action_entry_select_state)
        mUndoMenuItem = menu.findItem(R.id.action_delete_undo)
        mSelectAllOrUnselectMenuItem = menu.findItem(R.id.action_select_all_or_unselect)
        InstaHelper.log("MainActivity onCreateOptionsMenu")
        return true
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // When an existing instance gets a new intent, urlStr takes its "url" extra, or null if
        // the extra is absent.
        urlStr = intent?.getStringExtra("url")
        InstaHelper.log("onNewIntent "+urlStr)

    }
    /**
     * Handled ids return true; any other id goes to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when( item.itemId){

            android.R.id.home -> {
                Toast.makeText(this, getString(R.string.back_toast_text),Toast.LENGTH_SHORT).show()
            }
            R.id.action_feedback -> {
                // The toast appears only when sendFeedback reports failure.
                if(!InstaHelper.sendFeedback(this)){
                    Toast.makeText(this, getString(R.string.back_toast_text), Toast.LENGTH_SHORT).show()
                }
            }
            R.id.action_select_all_or_unselect -> {
                historyFragment.selectAllOrUnselect()
            }
            R.id.action_entry_select_state -> {
                InstaHelper.log("MainActivity action_entry_select_state ")
                enterEntrySelectState()

            }
            R.id.action_delete_undo -> {
                // Undo ends selection without deleting anything.
                exitSelectionMode()
            }
            R.id.action_delete -> {
                InstaHelper.log("MainActivity action_delete ")
                historyFragment.deleteSelected()

            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }

        return true
    }

    /**
     * Success needs both the matching request code and no denied entry. Any other code, or any
     * denial, shows the denied dialog.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE && allPermissionsGranted(grantResults)) {
            permissionGranted = true
        } else {
            showPermissionDeniedDialog()
        }
    }

}
