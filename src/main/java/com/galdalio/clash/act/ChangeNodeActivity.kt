/*
 * Shows the proxy nodes for the current subscription and lets the user pick one, returning the
 * choice to the caller with result code 2 before finishing. Each start shows a loading state,
 * starts a 15-second countdown and calls setSub with the current subscription URL. A broadcast
 * receiver that gets the node list cancels the countdown, caches the raw JSON in MMKV and fills
 * the adapter. If the countdown runs out first, the screen moves to the next untried router host
 * and restarts the app. The shared companion nodeList is the parsed list that both the receiver
 * and the speed test read and update.
 */
package com.galdalio.clash.act

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.cncat.vpn.common.constants.Intents
import com.cncat.vpn.common.log.Log
import com.cncat.vpn.core.model.ProxyGroup
import com.cncat.vpn.service.model.Profile
import com.cncat.vpn.service.remote.IRemoteService
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.conf.BZYConstants
import com.galdalio.clash.conf.Conf
import com.galdalio.clash.entity.ClashNodebBean
import com.galdalio.clash.fragment.home.HomeFragment
import com.galdalio.clash.remote.Resource
import com.galdalio.clash.util.Utils
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.SwitchButton
import com.galdalio.clash.view.adapter.NodeListAdapter
import com.galdalio.clash.view.dialog.DialogDoMainChoose

import java.util.HashSet
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class ChangeNodeActivity : BaseActivity(), View.OnClickListener {

    lateinit var aiBack: AppCompatImageView
    lateinit var proLabelA: TextView
    lateinit var projectLabel: TextView
    lateinit var sbSwitch: SwitchButton
    lateinit var swipeLayout: SwipeRefreshLayout
    lateinit var changeNodeVM: ChangeNodeVM
    lateinit var nodeListRv: RecyclerView
    /**
     * The adapter tracks the highlighted row in selectedPosition; -1 means no row is selected,
     * which onNodeItemClick sets when the selected row is tapped again.
     */
    var nodeListAdapter = NodeListAdapter(R.layout.node_list_item_layout)

    /**
     * Copied from the launching intent in onResume and echoed back in every result intent, so the
     * caller gets back the flag it passed in.
     */
    var isRunning = false
    /**
     * Countdown in seconds used by startTimer; it is reset to 15 on each start, and the host
     * failover fires when it reaches 0.
     */
    var getNodeTimeOutNum = 5
    /**
     * Subscription URL in use. It is taken from MainActivity.subUrl on start, rewritten by
     * replaceSubUrlHost, and saved as PROFILE_SUB_URL when a node list arrives.
     */
    var nowSubUrl = ""
    var profileUuid: UUID? = null
    /**
     * The running countdown. The receiver cancels it when nodes arrive, and each startTimer call
     * cancels and replaces it.
     */
    var timerJob: Job? = null
    var nodeReceiver: BroadcastReceiver? = null

    var dialogDoMainChoose: DialogDoMainChoose? = null
    /**
     * Set while speedTest runs; it blocks a second test and pull-to-refresh until the test
     * coroutine clears it.
     */
    var speedTesting = false
    /**
     * Holds the cached raw node JSON read from NODE_All_ITEM_NAME_KEY, so the list can be shown
     * before a fresh fetch completes.
     */
    var allNodeNames: String = ""

    /**
     * Allows up to ten concurrent holders; speedTest takes one permit around the health check and
     * the group query.
     */
    val reloadLock = Semaphore(10)
    val remote = Resource<IRemoteService>()

    companion object {
        // Static, so the parsed list outlives this activity instance. It is replaced whenever a
        // node list is parsed, and speedTest changes its items' delays in place.
        @JvmField
        var nodeList = mutableListOf<ClashNodebBean>()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_node)
        title.text = resources.getString(R.string.change_node)

        changeNodeVM = ViewModelProvider(this)[ChangeNodeVM::class.java]
        observe(this, changeNodeVM)

        // Must run before initViews, because it loads allNodeNames, which initViews parses to show
        // the cached list at once.
        registerNodeReceiver()
        initViews()
    }

    override fun onStart() {
        super.onStart()
        MainActivity.subUrl?.let { nowSubUrl = it }
        // Runs on every start, not only on creation, so returning to this screen fetches again;
        // MainActivity.subUrl replaces nowSubUrl only when it is non-null.
        doProfile(false)
    }

    override fun onResume() {
        super.onResume()
        isRunning = intent.getBooleanExtra(BZYConstants.EXTRA_KEY_IS_RUNING, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver registered in onCreate is released here; the dialog below is dismissed and
        // cleared only if it is still showing.
        nodeReceiver?.let { unregisterReceiver(it) }
        dialogDoMainChoose?.takeIf { it.isShowing }?.apply {
            dismiss()
            dialogDoMainChoose = null
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Reuses the launching intent as the result, with code 2, the same code that
        // onNodeItemClick sends.
        intent.putExtra(BZYConstants.EXTRA_KEY_IS_RUNING, isRunning)
        setResult(2, intent)
        super.onBackPressed()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_more -> speedTest()
        }
    }

    inner class NodeListBR : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == Intents.ACTION_NODE_LIST) {
                Log.d("ACTION_NODE_LIST ACTION_NODE_LIST")
                hideLoading()
                // Cancelling the countdown here is what stops startTimer from switching hosts and
                // restarting the app.
                timerJob?.cancel()
                dialogDoMainChoose?.dismiss()

                val nodeItemJson = serStore.nodes
                // An empty payload ends here after the loading view and the countdown have already
                // stopped, so the refresh spinner and the old list stay as they were.
                if (TextUtils.isEmpty(nodeItemJson)) return

                MainActivity.subUrl = nowSubUrl
                MMKV.defaultMMKV().encode(BZYConstants.PROFILE_SUB_URL, nowSubUrl)
                // Saving the raw JSON lets the next creation show this list from cache through
                // registerNodeReceiver and initViews.
                MMKV.defaultMMKV().encode(BZYConstants.NODE_All_ITEM_NAME_KEY, nodeItemJson!!)

                nodeList = parseNodes(nodeItemJson)
                showNodes(nodeList)
                swipeLayout.isRefreshing = false
            }
        }
    }

    fun registerNodeReceiver() {
        allNodeNames = MMKV.defaultMMKV().decodeString(BZYConstants.NODE_All_ITEM_NAME_KEY, "") ?: ""
        val filter = IntentFilter(Intents.ACTION_NODE_LIST)
        nodeReceiver = NodeListBR()

        // From API 33, registering for a non-system broadcast needs an export flag; not exported
        // limits the receiver to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(nodeReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(nodeReceiver, filter)
        }
    }

    fun initViews() {
        aiBack = findViewById(R.id.aiBack)
        proLabelA = findViewById(R.id.tvProA)
        projectLabel = findViewById(R.id.tvProj)
        sbSwitch = findViewById(R.id.sbSwitch)
        moreTv.setOnClickListener(this)
        updateMoreBar("线路测速")

        // Restores the saved mode. setProxyMode also broadcasts it, so the mode is sent out every
        // time this screen opens.
        val isGlobal = MMKV.defaultMMKV().decodeBool(BZYConstants.MMKV_KEY_GLOBAL_MODEL, false)
        setProxyMode(if (isGlobal) ProxyMode.GLOBAL else ProxyMode.PAC)

        sbSwitch.setOnCheckedChangeListener(object : SwitchButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: SwitchButton, isChecked: Boolean) {
                if (isChecked) {
                    MMKV.defaultMMKV().encode(BZYConstants.MMKV_KEY_GLOBAL_MODEL, true)
                    setProxyMode(ProxyMode.GLOBAL)
                } else {
                    setProxyMode(ProxyMode.PAC)
                    MMKV.defaultMMKV().encode(BZYConstants.MMKV_KEY_GLOBAL_MODEL, false)
                }
            }
        })

        aiBack.setOnClickListener { onBackClicked(it) }
        swipeLayout = findViewById(R.id.swipeLayout)
        initSwipeLayout()

        nodeListRv = findViewById(R.id.rv_node_list)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { onBackIconClicked(it) }
        initNodeList()

        // The cached JSON gives an immediate list; the broadcast from the fetch started in onStart
        // replaces it later.
        if (!TextUtils.isEmpty(allNodeNames)) {
            nodeList = parseNodes(allNodeNames)
            showNodes(nodeList)
        }
    }

    fun onBackIconClicked(view: View) {
        onBackPressed()
    }

    private fun initNodeList() {
        nodeListRv.layoutManager = LinearLayoutManager(this)
        nodeListRv.adapter = nodeListAdapter

        nodeListAdapter.setOnItemClickListener { adapter, view, position ->
            onNodeItemClick(adapter, view, position)
        }
    }

    private fun initSwipeLayout() {
        swipeLayout.setColorSchemeColors(Color.rgb(47, 223, 189))
        swipeLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Refresh is refused during a speed test, so the list being filled with measured
                // delays is not replaced mid-test.
                if (speedTesting) {
                    RxToast.info("正在测速中.")
                    swipeLayout.isRefreshing = false
                    return
                }
                swipeLayout.isRefreshing = true
                updateProfile(false)
                // updateProfile only launches its coroutine and returns, so the spinner is cleared
                // as soon as the request starts; the list itself is refreshed later by the
                // receiver.
                swipeLayout.isRefreshing = false
                changeNodeVM.getAirNodes()
            }
        })
    }

    fun onBackClicked(view: View) {
        onBackPressed()
    }

    fun onNodeItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // The cast assumes the adapter holds ClashNodebBean items, as set in updateNodeList.
        val nodeItem = adapter.getItem(position) as ClashNodebBean

        // 存储节点名称
        MMKV.defaultMMKV().encode(BZYConstants.NODE_SELECTED_NAME_KEY, nodeItem.name)
        // The name and delay are stored so updateNodeList can highlight this node again by name on
        // the next list load.
        MMKV.defaultMMKV().encode(BZYConstants.NODE_SELECTED_Delay, nodeItem.delay)

        // The old row is redrawn before selectedPosition changes. With row 3 selected, tapping row
        // 3 gives -1 and tapping row 5 gives 5; both affected rows are redrawn.
        nodeListAdapter.notifyItemChanged(nodeListAdapter.selectedPosition)
        nodeListAdapter.selectedPosition = if (nodeListAdapter.selectedPosition == position) -1 else position
        nodeListAdapter.notifyItemChanged(position)

        // Builds the result intent and finishes from an IO coroutine; the result carries the node
        // name, the running flag and the delay with code 2.
        launch(Dispatchers.IO) {
            val intent = Intent()
            intent.putExtra(BZYConstants.MMKV_KEY_SELECT_NODE_NAME, nodeItem.name)
            intent.putExtra(BZYConstants.EXTRA_KEY_IS_RUNING, isRunning)
            intent.putExtra("nodeDelay", nodeItem.delay)
            setResult(2, intent)
            finish()
        }
    }

    private fun updateNodeList(newList: MutableList<ClashNodebBean>?) {
        if (newList == null) return

        nodeListAdapter.setNewInstance(newList)
        val selectNodeName = MMKV.defaultMMKV().decodeString(BZYConstants.NODE_SELECTED_NAME_KEY, "")

        // If several nodes share the stored name, the last index wins; if none matches,
        // selectedPosition keeps its previous value.
        newList.forEachIndexed { index, bean ->
            if (bean.name == selectNodeName) {
                nodeListAdapter.selectedPosition = index
            }
        }
        // A full refresh is needed because selectedPosition may have changed along with the data.
        nodeListAdapter.notifyDataSetChanged()
    }

    fun replaceSubUrlHost(originalUrl: String?, newHost: String?) {
        if (originalUrl.isNullOrEmpty() || newHost.isNullOrEmpty()) return

        val httpsRegex = Regex("""https://[^/]+/""")
        nowSubUrl = httpsRegex.replace(originalUrl, "$newHost/")
        MainActivity.subUrl = nowSubUrl
        MMKV.defaultMMKV().encode(BZYConstants.PROFILE_SUB_URL, nowSubUrl)
    }

    fun parseNodes(jsonStr: String?): MutableList<ClashNodebBean> {
        val nodes = mutableListOf<ClashNodebBean>()
        if (TextUtils.isEmpty(jsonStr)) return nodes

        val gson = Gson()
        // The input must be a JSON array whose elements are strings, each holding one node's JSON
        // object, because every element is read with asString and then parsed again.
        val jsonArray = JsonParser.parseString(jsonStr).asJsonArray

        // A fixed first entry is always prepended, so an array of [] still yields one row.
        nodes.add(ClashNodebBean("自动选择", "", "", 1, "", "", 0, true))

        jsonArray.forEach { jsonElement ->
            val node = gson.fromJson(jsonElement.asString, ClashNodebBean::class.java)
            // Each node gets an initial delay from Utils.generateRandomTwoDigitNumber(10, 60),
            // which stays until speedTest writes a measured value.
            node.delay = Utils.generateRandomTwoDigitNumber(10, 60)
            nodes.add(node)
        }
        return nodes
    }

    fun showNodes(list: MutableList<ClashNodebBean>?) {
        // Moves to the UI thread so that both the receiver and speedTest's IO coroutine can call
        // this method.
        runOnUiThread {
            updateNodeList(list)
        }
    }

    fun applyCurrentHost() {
        val currentHost = MMKV.defaultMMKV().decodeString(BZYConstants.MMKV_KEY_CURRENT_HOST, "")
        Log.d("tryButton currentHost==>$currentHost")
        // With the empty-string default, a missing host reaches replaceSubUrlHost, which returns
        // early on empty input.
        if (currentHost != null) {
            replaceSubUrlHost(nowSubUrl, currentHost)
        }
    }

    fun setProxyMode(mode: ProxyMode) {
        when (mode) {
            ProxyMode.PAC -> {
                // HomeFragment.isGlo mirrors the mode as static state, and the broadcast below
                // carries it to the rest of the app.
                HomeFragment.isGlo = false
                sbSwitch.isChecked = false
                sendMode(false)
            }
            ProxyMode.GLOBAL -> {
                HomeFragment.isGlo = true
                sbSwitch.isChecked = true
                sendMode(true)
            }
        }
    }

    // 切换到下一个尚未尝试过的路由地址，切换成功返回 true
    fun switchToNextHost(): Boolean {
        val mmkv = MMKV.defaultMMKV()
        // Uses the stored host, or the default given here when no host has been saved yet.
        var currentHost = mmkv.decodeString(BZYConstants.MMKV_KEY_CURRENT_HOST, "https://api.example/")

        val routerHost = mmkv.decodeStringSet(BZYConstants.MMKV_KEY_ROUTER_HOST, HashSet()) ?: return false
        val switchFinshSet = mmkv.decodeStringSet(BZYConstants.MMKV_KEY_Switch_Finsh_Set, HashSet())
        if (routerHost.isEmpty()) {
            android.util.Log.d(Conf.TAG, "routerHost isEmpty")
            return false
        }

        Log.d("switchFinshSet.size==>${switchFinshSet!!.size} , routerHost.size==>${routerHost.size}")
        // Once every router host is marked as tried, no switch is made; nothing here clears the
        // tried set, so later calls also return false.
        if (switchFinshSet.size >= routerHost.size) return false

        var hasNewUrl = false
        android.util.Log.d(Conf.TAG, "routerHost not empty")

        // The labelled run lets return@breaking stop forEach at the first untried host, and the
        // current host is marked as tried on the way. For example, with hosts A, B, C in iteration
        // order, current host A and none tried: A is marked, B is chosen and marked, and C is not
        // visited.
        run breaking@{
            routerHost.forEach { item ->
                when {
                    item == currentHost -> {
                        switchFinshSet.add(item)
                        mmkv.encode(BZYConstants.MMKV_KEY_Switch_Finsh_Set, switchFinshSet)
                    }
                    !switchFinshSet.contains(item) -> {
                        android.util.Log.e("Retry", "切换到新url:$item")
                        currentHost = item
                        switchFinshSet.add(item)
                        mmkv.encode(BZYConstants.MMKV_KEY_Switch_Finsh_Set, switchFinshSet)
                        hasNewUrl = true
                        return@breaking
                    }
                }
            }
        }

        // Written even when no switch happened, in which case the old value is written back.
        mmkv.encode(BZYConstants.MMKV_KEY_CURRENT_HOST, currentHost)
        return hasNewUrl
    }

    fun speedTest() {
        if (!HomeFragment.clashRunning) {
            RxToast.info("请先开启加速后,再进行测试.")
            return
        }
        if (speedTesting) {
            RxToast.info("正在测速中.")
            return
        }

        // Set before the coroutine starts, so a second tap during the launch is already refused.
        speedTesting = true
        updateMoreBar("测速中")

        launch(Dispatchers.IO) {
            var group: ProxyGroup? = null
            // Runs a health check on the first proxy group only, waits one second, then queries
            // that group with the UI store's sort order. If clashBinder is null or there are no
            // groups, group stays null and the list is not redrawn.
            reloadLock.withPermit {
                clashBinder?.apply {
                    val names = queryProxyGroupNames(false)
                    if (names.isNotEmpty()) {
                        healthCheck(names[0])
                        delay(1000)
                        group = queryProxyGroup(names[0], uiStore.proxySort)
                    }
                }
            }

            // Cleared whether or not a group was read.
            speedTesting = false
            runOnUiThread {
                updateMoreBar("线路测速")
            }

            val nodes = mutableListOf<ClashNodebBean>()
            // Builds the list in the group's proxy order, keeping only nodes that also appear in
            // nodeList. The matched items are the shared nodeList objects, so their new delays
            // persist in the companion list; the fixed first entry keeps its delay.
            group?.proxies?.forEach { node->
                Log.d("node==>${node}")
                if(nodeList.isNotEmpty()){
                    for (nodeItem in nodeList) {
                        if (nodeItem.name == node.name) {
                            if(node.name != "自动选择"){
                                nodeItem.delay = node.delay
                            }
                            Log.d("nodeItem==>${nodeItem}")
                            nodes.add(nodeItem)
                            break
                        }
                    }
                }
            }
            // If nothing matched, the current list stays on screen.
            if(nodes.isNotEmpty()){
                showNodes(nodes)
            }
        }
    }

    // 倒计时结束仍未收到节点列表时，切换到其他地址并重启应用
    fun startTimer() {
        // The counter starts at 15 and the loop runs 16 times, so the failure branch fires on the
        // 16th pass, about 15 seconds after start, when the counter is 0.
        getNodeTimeOutNum = 15
        timerJob?.cancel()
        timerJob = launch {
            repeat(16) {
                Log.d("GetNodeTimeOutNum==>$getNodeTimeOutNum")
                if (getNodeTimeOutNum == 0) {
                    hideLoading()
                    Log.d("stopTimer...")
                    RxToast.error("获取节点失败...正在切换其他地址")
                    // When a new host is found, the cached node JSON is dropped so the old list is
                    // not shown, nowSubUrl is rewritten to that host, and then the app restarts.
                    if (switchToNextHost()) {
                        timerJob?.cancel()
                        MMKV.defaultMMKV().removeValueForKey(BZYConstants.NODE_All_ITEM_NAME_KEY)
                        applyCurrentHost()
                        MainApplication.restartApp(this@ChangeNodeActivity, object : MainApplication.OnRestartButtonListener {
                            override fun enterButton() {}
                            override fun cancelButton() {}
                        })
                    } else {
                        // Cancelling its own job ends the loop at the next delay.
                        timerJob?.cancel()
                        RxToast.error("获取全部线路失败...请切换网络重试")
                    }
                }
                getNodeTimeOutNum--
                delay(1000)
            }
        }
    }

    fun updateProfile(isEnd: Boolean) {
        try {
            launch(Dispatchers.IO) {
                var profile: Profile? = null
                // Without a profile binder, nothing is done.
                val binder = profileBinder ?: return@launch

                profile = binder.queryActive()
                // Without an active profile, the loop keeps the last profile from queryAll.
                if (profile == null) {
                    for (p in binder.queryAll()) {
                        Log.d("mProfile == null select frist " + p.uuid)
                        profile = p
                    }
                }

                if (profile == null) return@launch

                profileUuid = profile.uuid
                Log.d("ChangeNode22 uuid==>${profile.uuid}")

                // With isEnd set, only the cached node JSON is cleared and no update runs.
                if (isEnd) {
                    MMKV.defaultMMKV().removeValueForKey(BZYConstants.NODE_All_ITEM_NAME_KEY)
                    Log.d("gogogogogo end")
                } else {
                    Log.d("updateProfile pro.source==>${profile.source}, url==>$nowSubUrl")

                    // The profile's source is pointed at nowSubUrl with interval 3600 and
                    // committed when the source is empty or differs from nowSubUrl; when they are
                    // already equal, no patch is made.
                    if (TextUtils.isEmpty(profile.source)) {
                        binder.patch(profile.uuid, profile.name, nowSubUrl, 3600)
                        Log.d("updateProfile patch new 1")
                        binder.commit(profile.uuid) { updateStatus ->
                            Log.d("updateProfile new updateStatus: ${Gson().toJson(updateStatus.args)}, pro==>${updateStatus.progress}")
                        }
                    } else if (profile.source != nowSubUrl) {
                        Log.d("updateProfile patch")
                        binder.patch(profile.uuid, profile.name, nowSubUrl, 3600)
                        Log.d("updateProfile patch 1")
                        binder.commit(profile.uuid) { updateStatus ->
                            Log.d("updateProfile updateStatus: ${Gson().toJson(updateStatus.args)}, pro==>${updateStatus.progress}")
                        }
                        Log.d("updateProfile patch 2")
                    }

                    Log.d("updateProfile go update")
                    // Every profile is updated, not only the chosen one.
                    binder.queryAll().forEach { binder.update(it.uuid) }
                    Log.d("gogogogogo end")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun doProfile(isDelete: Boolean) {
        // The loading view and the countdown start before setSub, so the countdown covers the
        // whole fetch.
        showLoading("正在获取...", this)
        startTimer()
        launch(Dispatchers.IO) {
            setSub(nowSubUrl)
        }
    }

    enum class ProxyMode {
        PAC, GLOBAL
    }

    fun sendMode(type: Boolean) {
        val broadcast = Intent(Intents.ACTION_Glo_Mode)
        broadcast.putExtra("mode", type)
        // Setting the package limits delivery to this app; the "mode" extra is true for global
        // mode and false for PAC.
        sendBroadcast(broadcast.setPackage(this.packageName))
    }
}
