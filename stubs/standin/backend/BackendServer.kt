/*
 * Stand-in for the sign-in / billing / report API the app reaches through its stored current_host.
 * A small loopback HTTP server answering every HttpApi call from its own state: users, tokens and
 * expiry, SMS codes (written to the log, never sent), orders (always left unpaid) and a Clash
 * subscription of its own. Register and login bodies are decrypted with keys derived from the app
 * signature (deriveKey), as the app encrypts them.
 */
package standin.backend

import com.cncat.vpn.service.deriveKey
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.net.http.entity.AppStartupStatus
import com.galdalio.clash.net.http.entity.AppVersionCheckRsp
import com.galdalio.clash.net.http.entity.ClientSecretRsp
import com.galdalio.clash.net.http.entity.ExpensesRecord
import com.galdalio.clash.net.http.entity.ExpensesRecordRsp
import com.galdalio.clash.net.http.entity.GetSMSCodeRsp
import com.galdalio.clash.net.http.entity.Grade
import com.galdalio.clash.net.http.entity.LoginRsp
import com.galdalio.clash.net.http.entity.ParamData
import com.galdalio.clash.net.http.entity.RechargeInfo
import com.galdalio.clash.net.http.entity.RechargeInfoRsp
import com.galdalio.clash.net.http.entity.RegisterRsp
import com.galdalio.clash.net.http.entity.ShowNode
import com.galdalio.clash.net.http.entity.SubscriptionRsp
import com.galdalio.clash.net.http.entity.Trade
import com.galdalio.clash.net.http.entity.UploadParamData
import com.galdalio.clash.net.http.entity.VipSignRsp
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class BackendServer(private val signature: String) {

    class User(var account: String, var password: String, val userId: String, var bound: Boolean) {
        var phToken = ""
        var vpnToken = ""
        val subToken: String = UUID.randomUUID().toString().replace("-", "")
        /** Epoch milliseconds; 0 = never paid, so a new account is expired. */
        var vpnExpireTime = 0L
        var lastSignDay = ""
        var heartbeats = 0
    }

    class Order(val outTradeNo: String, val account: String, val totalFee: String, val days: Int, val payType: String) {
        val createTime = System.currentTimeMillis()
        /** Billing stays unpaid: nothing here ever sets another status. */
        val status = "unpaid"
    }

    /** Users by account (phone number, e-mail or device id). */
    val users = ConcurrentHashMap<String, User>()
    val orders = CopyOnWriteArrayList<Order>()
    /** Last SMS code per phone number / e-mail. */
    val smsCodes = ConcurrentHashMap<String, String>()
    /** "startup:<account>:<id>", "stop:<id>" entries, in order. */
    val reports = CopyOnWriteArrayList<String>()
    /** Paths of all requests, in order. */
    val requests = CopyOnWriteArrayList<String>()
    var screenshotFlag: Boolean? = true

    private var latestVersionCode = 0L
    private var latestIllustrate: String? = ""
    private var apk: ByteArray? = null
    private val ids = AtomicInteger(1000)
    private val gson = Gson()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var base = ""
    private val grades = listOf(
        Grade(1, "15.00", 30, 0, "月卡"), Grade(2, "40.00", 90, 5, "季卡"),
        Grade(3, "75.00", 180, 15, "半年卡"), Grade(4, "138.00", 365, 30, "年卡")
    )

    /** Starts on 127.0.0.1 with a free port and returns the base URL "http://127.0.0.1:<port>". */
    fun start(): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val ex = Executors.newCachedThreadPool { r -> Thread(r, "standin-backend").apply { isDaemon = true } }
        s.executor = ex
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        executor = ex
        base = "http://127.0.0.1:${s.address.port}"
        return base
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    /** Test-only: adds millis of VPN time to the account (counted from now when expired). */
    fun grantTime(account: String, millis: Long) {
        val u = users[account] ?: throw IllegalArgumentException("no user $account")
        u.vpnExpireTime = maxOf(u.vpnExpireTime, System.currentTimeMillis()) + millis
    }

    /** Test-only: offers a newer version; the version check then answers isUpgrade with a download URL served here. */
    fun setNewVersion(versionCode: Long, apkBytes: ByteArray, illustrate: String? = "发现新版本") {
        latestVersionCode = versionCode
        apk = apkBytes
        latestIllustrate = illustrate
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            requests.add(path)
            val p = params(ex)
            val reply: Any = synchronized(this) { route(ex, path, p) }
            when (reply) {
                is ByteArray -> send(ex, 200, reply, "application/vnd.android.package-archive")
                is Pair<*, *> -> send(ex, reply.first as Int, (reply.second as String).toByteArray(), "text/html; charset=utf-8")
                is String -> send(ex, 200, reply.toByteArray(), "text/plain; charset=utf-8")
                else -> send(ex, 200, gson.toJson(reply).toByteArray(), "application/json; charset=utf-8")
            }
        } catch (e: Exception) {
            log("error ${ex.requestURI}: $e")
            send(ex, 500, "{\"code\":500,\"msg\":\"${e.javaClass.simpleName}\"}".toByteArray(), "application/json")
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange, path: String, p: Map<String, String>): Any {
        val now = System.currentTimeMillis()
        val u = p["phToken"]?.takeIf { it.isNotEmpty() }?.let { t -> users.values.firstOrNull { it.phToken == t } }
        return when {
            path.startsWith("/hosts/") -> toHex(aes(Cipher.ENCRYPT_MODE, "ss1", "ss2", base.toByteArray()))
            path.startsWith("/kefu/") -> "$base/kefu.html"
            path == "/kefu.html" -> 200 to "<html><body><h3>在线客服</h3><p>本地替身客服页</p></body></html>"
            path == "/api/sms/send" -> sms(p["phoneNumber"])
            path == "/api/user/forgetPwd/sms" ->
                if (users[p["phoneNumber"] ?: ""] == null) GetSMSCodeRsp(1001, "账号不存在") else sms(p["phoneNumber"])
            path == "/api/user/register" || path == "/api/user/registerByEncryption" -> register(p["data"])
            path == "/api/user/forgetPwd" -> {
                val user = users[p["phoneNumber"] ?: ""]
                when {
                    user == null -> GetSMSCodeRsp(1001, "账号不存在")
                    smsCodes[user.account] == null || smsCodes[user.account] != p["smsCode"] -> GetSMSCodeRsp(1002, "验证码错误")
                    p["password"].isNullOrEmpty() || p["password"] != p["passwordCheck"] -> GetSMSCodeRsp(1004, "两次密码不一致")
                    else -> { smsCodes.remove(user.account); user.password = p["password"]!!; GetSMSCodeRsp(1000, "修改成功") }
                }
            }
            path == "/api/user/login" -> {
                val account = decryptHex(p["phoneNumber"], "ss1", "ss2")
                val pwd = decryptHex(p["password"], "ss1", "ss2")
                val user = account?.let { users[it] }
                if (user == null || pwd == null || user.password != pwd) {
                    LoginRsp("1001", "账号或密码错误")
                } else {
                    user.phToken = UUID.randomUUID().toString()
                    user.vpnToken = UUID.randomUUID().toString()
                    LoginRsp("1000", "登录成功", LoginRsp.Data(user.vpnToken, user.phToken, user.userId))
                }
            }
            path == "/api/app/version" -> {
                val client = p["versionCode"]?.toLongOrNull() ?: 0L
                val upgrade = apk != null && latestVersionCode > client
                AppVersionCheckRsp(200, "ok", AppVersionCheckRsp.Data(false, upgrade,
                    if (upgrade) "$base/download/app-$latestVersionCode.apk" else null, if (upgrade) latestIllustrate else ""))
            }
            path.startsWith("/download/") -> apk ?: (404 to "not found")
            path == "/api/node/select" -> ShowNode(200, "ok", ShowNode.Data(true, screenshotFlag))
            path.startsWith("/sub/") -> subscription(ex, path.removePrefix("/sub/"))
            path.startsWith("/pay/") -> {
                val o = orders.firstOrNull { it.outTradeNo == path.removePrefix("/pay/") }
                if (o == null) 404 to "订单不存在"
                else 200 to "<html><body><h3>订单 ${o.outTradeNo}</h3><p>金额 ¥${o.totalFee}</p><p>状态：待支付</p></body></html>"
            }
            path == "/api/order/payment" -> {
                val o = orders.firstOrNull { it.outTradeNo == p["outTradeNo"] }
                if (o == null) Trade(1001, "订单不存在")
                else Trade(1000, "ok", o.totalFee, o.outTradeNo, "$base/pay/${o.outTradeNo}", o.status)
            }
            !path.startsWith("/api/") -> 404 to "not found"
            u == null -> userCallRefusal(path)
            else -> userCall(path, p, u, now)
        }
    }

    /** Answers of the calls that need a signed-in user, for a missing or unknown ph_token. */
    private fun userCallRefusal(path: String): Any = when (path) {
        "/api/user/checkLogin" -> CheckLoginRsp(401, "登录已失效，请重新登录")
        "/api/user/delete" -> AppVersionCheckRsp(401, "登录已失效，请重新登录")
        "/api/node/airNodes" -> SubscriptionRsp("401", "登录已失效，请重新登录", "")
        "/api/user/vipSign" -> VipSignRsp("401", "登录已失效，请重新登录")
        "/api/log/uploadParameters" -> UploadParamData(401, "登录已失效，请重新登录")
        "/api/order/list" -> ExpensesRecordRsp(401, "登录已失效，请重新登录")
        "/api/recharge/info" -> RechargeInfoRsp(401, "登录已失效，请重新登录")
        "/api/order/pay" -> Trade(401, "登录已失效，请重新登录")
        "/api/order/clientSecret" -> ClientSecretRsp(401, "登录已失效，请重新登录")
        "/api/report/startup", "/api/report/stop", "/api/report/heartbeat" -> AppStartupStatus(401, "登录已失效，请重新登录")
        else -> GetSMSCodeRsp(401, "登录已失效，请重新登录")
    }

    private fun userCall(path: String, p: Map<String, String>, u: User, now: Long): Any = when (path) {
        "/api/user/checkLogin" -> CheckLoginRsp(0, "ok", CheckLoginRsp.UserInfo(
            now >= u.vpnExpireTime, u.bound, "", "0", u.vpnExpireTime))
        "/api/user/changePwd" -> when {
            plain(p["oldPassword"]) != u.password -> GetSMSCodeRsp(1003, "原密码错误")
            plain(p["newPassword"]).isEmpty() -> GetSMSCodeRsp(1004, "新密码不能为空")
            else -> { u.password = plain(p["newPassword"]); GetSMSCodeRsp(1000, "修改成功") }
        }
        "/api/user/bindPhone" -> {
            val phone = p["phoneNumber"] ?: ""
            when {
                phone.isEmpty() || smsCodes[phone] == null || smsCodes[phone] != p["SMSCode"] -> GetSMSCodeRsp(1002, "验证码错误")
                users.containsKey(phone) -> GetSMSCodeRsp(1006, "该账号已被绑定")
                else -> {
                    smsCodes.remove(phone)
                    users.remove(u.account)
                    u.account = phone
                    u.bound = true
                    u.phToken = ""
                    users[phone] = u
                    GetSMSCodeRsp(1000, "绑定成功")
                }
            }
        }
        "/api/user/delete" -> { users.remove(u.account); AppVersionCheckRsp(200, "注销成功") }
        "/api/node/airNodes" -> SubscriptionRsp("1000", "ok", "$base/sub/${u.subToken}")
        "/api/report/startup" -> {
            val id = ids.incrementAndGet()
            reports.add("startup:${u.account}:$id")
            AppStartupStatus(200, "ok", AppStartupStatus.Data(id))
        }
        "/api/report/stop" -> { reports.add("stop:${p["id"]}"); AppStartupStatus(200, "ok") }
        "/api/report/heartbeat" -> { u.heartbeats++; AppStartupStatus(200, "ok") }
        "/api/user/vipSign" -> {
            val day = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date(now))
            when {
                now >= u.vpnExpireTime -> VipSignRsp("1002", "会员已过期，请先充值")
                u.lastSignDay == day -> VipSignRsp("1003", "今日已签到")
                else -> {
                    u.lastSignDay = day
                    u.vpnExpireTime += 30 * 60_000L
                    VipSignRsp("1000", "签到成功", VipSignRsp.Data(30))
                }
            }
        }
        "/api/log/uploadParameters" -> UploadParamData(1000, "ok", ParamData(
            ParamData.Credentials("STS.${rand()}", rand(), rand()),
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT).format(Date(now + 3_600_000L))))
        "/api/order/list" -> {
            val page = p["pageno"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
            val size = p["pageSize"]?.toIntOrNull()?.coerceAtLeast(1) ?: 5
            val mine = orders.filter { it.account == u.account }.sortedByDescending { it.createTime }
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
            val list = mine.drop((page - 1) * size).take(size).map {
                ExpensesRecord(it.days, it.days * 1440, it.outTradeNo, it.payType, fmt.format(Date(it.createTime)),
                    "${it.days}天", "0.00", it.status)
            }
            ExpensesRecordRsp(1000, "ok", ExpensesRecordRsp.Data(list, mine.size))
        }
        "/api/recharge/info" -> RechargeInfoRsp(1000, "ok", RechargeInfo(grades, "3", "0"))
        "/api/order/pay" -> {
            val g = grades.firstOrNull { it.days.toString() == p["rechargeDays"] }
            if (g == null) {
                Trade(1001, "充值档位不存在")
            } else {
                val o = Order("T${System.currentTimeMillis()}${ids.incrementAndGet()}", u.account, g.amount ?: "0", g.days ?: 0, p["payType"] ?: "")
                orders.add(o)
                Trade(1000, "ok", o.totalFee, o.outTradeNo, null, o.status)
            }
        }
        "/api/order/clientSecret" -> ClientSecretRsp(1001, "该支付方式暂不可用")
        else -> GetSMSCodeRsp(404, "接口不存在")
    }

    private fun sms(account: String?): GetSMSCodeRsp {
        if (account.isNullOrBlank()) return GetSMSCodeRsp(1001, "号码不能为空")
        val code = (100000 + (Math.random() * 900000).toInt()).toString()
        smsCodes[account] = code
        log("SMS code for $account: $code")
        return GetSMSCodeRsp(1000, "发送成功")
    }

    private fun register(data: String?): RegisterRsp {
        val text = decryptHex(data, "register-key", "register-iv") ?: return RegisterRsp("403", "请求数据无效")
        val o = JsonParser.parseString(text).asJsonObject
        fun field(name: String) = o.get(name)?.takeIf { !it.isJsonNull }?.asString ?: ""
        val phone = field("phoneNumber")
        val account = phone.ifEmpty { field("androidDevice") }
        if (account.isEmpty()) return RegisterRsp("400", "账号不能为空")
        if (phone.isNotEmpty() && field("smsCode").isNotEmpty() && smsCodes[phone] != field("smsCode")) {
            return RegisterRsp("20001", "验证码错误")
        }
        if (users.containsKey(account)) {
            return if (phone.isNotEmpty()) RegisterRsp("20062", "账号已存在", RegisterRsp.Data(account))
            else RegisterRsp("200", "ok", RegisterRsp.Data(account))
        }
        smsCodes.remove(phone)
        users[account] = User(account, field("password").ifEmpty { "123456" }, ids.incrementAndGet().toString(), phone.isNotEmpty())
        return RegisterRsp("200", "注册成功", RegisterRsp.Data(account))
    }

    private fun subscription(ex: HttpExchange, token: String): Any {
        val u = users.values.firstOrNull { it.subToken == token } ?: return 404 to "not found"
        val port = server?.address?.port ?: 0
        val names = listOf("香港 01", "日本 01", "美国 01")
        val yaml = buildString {
            append("mixed-port: 7890\nmode: rule\nproxies:\n")
            names.forEach {
                append("  - {name: \"$it\", type: ss, server: 127.0.0.1, port: $port, cipher: aes-128-gcm, password: \"standin\", udp: true}\n")
            }
            append("proxy-groups:\n  - {name: PROXY, type: select, proxies: [")
            append(names.joinToString(", ") { "\"$it\"" })
            append("]}\nrules:\n  - MATCH,PROXY\n")
        }
        ex.responseHeaders.add("subscription-userinfo",
            "upload=0; download=0; total=10737418240; expire=${u.vpnExpireTime / 1000}")
        ex.responseHeaders.add("Content-Type", "text/yaml; charset=utf-8")
        return yaml.toByteArray(Charsets.UTF_8)
    }

    /** Query string, form fields and JSON body fields alike. */
    private fun params(ex: HttpExchange): Map<String, String> {
        val out = HashMap<String, String>()
        fun form(s: String?) = s?.split("&")?.filter { it.isNotEmpty() }?.forEach {
            val kv = it.split("=", limit = 2)
            out[URLDecoder.decode(kv[0], "UTF-8")] = URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
        }
        form(ex.requestURI.rawQuery)
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8).trim()
        if (body.startsWith("{")) {
            JsonParser.parseString(body).asJsonObject.entrySet().forEach { (k, v) ->
                out[k] = if (v.isJsonPrimitive) v.asString else v.toString()
            }
        } else if (body.contains("=")) {
            form(body)
        }
        return out
    }

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        if (!ex.responseHeaders.containsKey("Content-Type")) ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun aes(mode: Int, keyTag: String, ivTag: String, input: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
        c.init(mode, SecretKeySpec(deriveKey(keyTag, signature).toByteArray(Charsets.UTF_8), "AES"),
            IvParameterSpec(deriveKey(ivTag, signature).toByteArray(Charsets.UTF_8)))
        return c.doFinal(input)
    }

    private fun decryptHex(hex: String?, keyTag: String, ivTag: String): String? = try {
        val h = hex!!.trim()
        val bytes = ByteArray(h.length / 2) { h.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
        String(aes(Cipher.DECRYPT_MODE, keyTag, ivTag, bytes), Charsets.UTF_8)
    } catch (e: Exception) {
        null
    }

    /** A password field as sent either AES-hex-encrypted (ss1/ss2) or as plain text. */
    private fun plain(s: String?): String = decryptHex(s, "ss1", "ss2") ?: (s ?: "")

    private fun toHex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    private fun rand() = UUID.randomUUID().toString().replace("-", "")

    private fun log(msg: String) = println("[standin-backend] $msg")
}
