/*
 * Wraps the native core library in a singleton. It loads the library on first access, then passes
 * init, config loading, TUN start and TUN stop to private external functions. The volatile flags
 * record progress: isLoaded gates every public call except parseInetSocketAddress, isInitialized
 * lets init run its native step at most once, and isRunning lets stop reach native code only after
 * a successful startTun. startTun checks only isLoaded, so it does not require init to have run.
 */
package com.core.x_tunnel.core

import callback.ProtectFunction
import callback.ResolverProcess

import android.content.Context
import android.os.Build
import android.util.Log

import com.core.x_tunnel.RustLogBridge

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL

/**
 * 与 libcore.so 交互的 Core 类
 *
 * Core.init() 内部自动从 context 获取 home（filesDir/mihomo）和 versionName。
 */
object Core {

    /**
     * Becomes true only after nativeCoreInit returns; if the native call throws, it stays false
     * and a later init runs the native step again.
     */
    @Volatile
    var isInitialized = false
        private set
    @Volatile
    var isRunning = false
        private set
    /**
     * Holds the nonzero code from the last failed nativeStartTun; a successful start resets it to
     * null, while stop leaves it untouched.
     */
    @Volatile
    var lastStartTunError: Int? = null
        private set

    /** 标记 native libraries 是否加载成功 */
    @Volatile
    var isLoaded = false
        private set

    /** native library 加载失败时的错误原因 */
    @Volatile
    var loadError: String? = null
        private set

    private const val TAG = "Core"

    /**
     * Runs once, on the first access to Core, so isLoaded and loadError are settled before any
     * public method reads them; a missing library is logged and recorded instead of thrown, so
     * each gated call returns early instead of crashing.
     */
    init {
        try {
            System.loadLibrary("core-jni")
            Log.i(TAG, "libcore-jni.so loaded successfully")
            isLoaded = true
            loadError = null
        } catch (e: UnsatisfiedLinkError) {
            Log.e(TAG, "Failed to load native libraries", e)
            loadError = e.message ?: "UnsatisfiedLinkError"
            RustLogBridge.log("error", "Core: Failed to load native libraries: ${e.message}")
        }
    }

    /**
     * 将远程地址解析为 InetSocketAddress
     * @param address 地址字符串 (如 "127.0.0.1:7890")
     */
    fun parseInetSocketAddress(address: String): InetSocketAddress {
        val url = URL("https://$address")
        val ip = InetAddress.getByName(url.host)
        return InetSocketAddress(ip, url.port)
    }

    /**
     * 初始化 Core（只需调用一次）
     * home 自动设为 filesDir/mihomo 下。
     * versionName 从 PackageManager 获取。
     * sdk 自动从 Build.VERSION.SDK_INT 获取。
     */
    fun init(context: Context) {
        if (!isLoaded) {
            Log.e(TAG, "libcore.so not loaded")
            return
        }
        if (isInitialized) {
            Log.w(TAG, "Core already initialized")
            return
        }
        val home = File(context.filesDir, "mihomo")
        if (!home.exists()) {
            home.mkdirs()
        }
        val homePath = home.absolutePath
        // A missing package entry and a null versionName both fall back to "unknown", so the
        // native call always receives a non-null string.
        val versionName = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "unknown"
        } catch (_: Exception) { "unknown" }
        val sdk = Build.VERSION.SDK_INT
        Log.i(TAG, "Initializing core: home=$homePath, version=$versionName, sdk=$sdk")
        nativeCoreInit(homePath, versionName, sdk)
        isInitialized = true
    }

    /**
     * 加载配置文件。
     * @param path 配置文件路径
     * @return 错误信息
     */
    fun loadConfig(path: String): String? {
        // When the library is absent a fixed message comes back through the same String? result as
        // a native error, so callers handle both alike.
        if (!isLoaded) {
            return "libcore.so not loaded"
        }
        Log.i(TAG, "loadConfig: $path")
        return nativeLoadConfig(path)
    }

    /**
     * 重新加载配置。
     * @return 错误信息
     */
    fun reloadConfig(): String? {
        if (!isLoaded) {
            return "libcore.so not loaded"
        }
        Log.i(TAG, "reloadConfig called")
        return nativeReloadConfig()
    }

    /**
     * 启动 TUN 虚拟网卡隧道
     *
     * @param fd TUN 设备文件描述符
     * @param protect 保护 socket 的回调接口
     * @param resolverProcess 进程解析接口
     * @param stack 网络栈类型
     * @param gateway 网关 IP 和掩码 (如 "172.19.0.1/30")
     * @param dns DNS 服务器地址
     * @return 是否启动成功，失败时错误码见 lastStartTunError
     */
    fun startTun(
        fd: Int,
        protect: ProtectFunction,
        resolverProcess: ResolverProcess,
        stack: String = "gvisor",
        gateway: String = "172.19.0.1/30",
        dns: String = "172.19.0.2"
    ): Boolean {
        if (!isLoaded) {
            Log.e(TAG, "libcore.so not loaded")
            return false
        }

        Log.i(TAG, "Starting TUN: fd=$fd, stack=$stack, gateway=$gateway, dns=$dns")

        // Both callbacks are bundled into one object handed to native code; a new one is made on
        // every start.
        val tunInterface = TunInterface(protect, resolverProcess)

        val result = nativeStartTun(
            fd = fd,
            tunInterface = tunInterface,
            stack = stack,
            gateway = gateway,
            dns = dns
        )

        // Zero is success; any other value, e.g. a returned 3, makes this return false and leaves
        // 3 in lastStartTunError while isRunning keeps whatever value it had.
        if (result == 0) {
            isRunning = true
            lastStartTunError = null
            Log.i(TAG, "TUN started")
            return true
        } else {
            lastStartTunError = result
            Log.e(TAG, "Failed to start TUN: $result")
            return false
        }
    }

    /**
     * 停止 TUN 隧道
     */
    fun stop() {
        // Without a successful startTun isRunning is false, so stop after a failed or absent start
        // does nothing; isRunning is cleared only after nativeStopTun returns.
        if (!isLoaded || !isRunning) return

        Log.i(TAG, "Stopping TUN...")
        nativeStopTun()
        isRunning = false
        Log.i(TAG, "TUN stopped")
    }

    // ========== 原生方法 ==========

    private external fun nativeCoreInit(home: String, versionName: String, sdk: Int)

    private external fun nativeLoadConfig(path: String): String?

    private external fun nativeReloadConfig(): String?

    private external fun nativeStartTun(
        fd: Int,
        tunInterface: TunInterface,
        stack: String,
        gateway: String,
        dns: String
    ): Int

    private external fun nativeStopTun()
}
