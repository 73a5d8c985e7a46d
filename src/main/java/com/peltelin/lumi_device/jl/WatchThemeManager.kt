/*
 * Pushes watch faces and custom backgrounds to a connected watch through the shared
 * JLWatchManager, and reports each outcome as a JSON string. Each public entry point stores its
 * result callback in callBackStack under its own operation name. Every later asynchronous step
 * reports back through callWatchThemeFailed or callWatchThemeSuccess using that name. A dial file
 * is checked, copied under baseFileUrl/watch, transferred with up to two retries and then made the
 * current dial. A background image is copied, cropped, converted with BmpConvert and transferred,
 * then the custom dial is selected before its background is enabled.
 */
package com.peltelin.lumi_device.jl

import android.graphics.BitmapFactory
import android.util.Log

import com.google.gson.Gson
import com.jieli.bmp_convert.BmpConvert
import com.jieli.bmp_convert.OnConvertListener
import com.jieli.jl_fatfs.interfaces.OnFatFileProgressListener
import com.jieli.jl_fatfs.model.FatFile
import com.jieli.jl_fatfs.utils.FatUtil
import com.jieli.jl_rcsp.interfaces.watch.OnUpdateResourceCallback
import com.jieli.jl_rcsp.interfaces.watch.OnWatchOpCallback
import com.jieli.jl_rcsp.model.base.BaseError
import com.peltelin.lumi_device.jl.core.BlePeripheral
import com.peltelin.lumi_device.jl.core.ConnectionPriority
import com.peltelin.lumi_device.jl.jieLi.JLWatchManager
import com.peltelin.lumi_device.jl.models.BaseResponse
import com.peltelin.lumi_device.jl.models.CustomThemeData
import com.peltelin.lumi_device.jl.util.BitmapUtil

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * baseFileUrl is the root for the watch, watch/img and watch/custom working copies. jlCustomSuffix
 * names the custom dial on the device, and with WATCH replaced by BGP_W00 it also names the
 * converted background file.
 */
class WatchThemeManager(
    private val baseFileUrl : File,
    private val blePeripheral: BlePeripheral,
    private val jlCustomSuffix : String,
    private val jlDialMarketSuffix : String
) {

    private val mBmpConvert: BmpConvert = BmpConvert()
    private val gsonInstance = Gson()

    /**
     * Set by preProcessImg to the copied image and read by imageResizeForJL after the delay, so a
     * second background request in between changes which image gets decoded.
     */
    private var imgLocalPath = ""
    /**
     * Result callbacks keyed by operation name. Storing a new one under the same key replaces the
     * earlier one, so only the latest caller of an operation receives its result.
     */
    private val callBackStack = mutableMapOf<String,(String) -> Unit>()
    /**
     * Shared by both transfer paths, and each call of addNewWatchTheme or addWatchBackground
     * replaces it with that call's receiver.
     */
    private var watchThemeProgressCallback : ((Int) -> Unit)? = null

    companion object {
        private const val TAG = "WatchThemeManager"
    }

    fun addNewWatchTheme(filePath : String,progress : (Int) -> Unit,callback: (String) -> Unit){
        this.watchThemeProgressCallback = progress
        callBackStack["addNewWatchTheme"] = callback
        preProcessFile(filePath)
    }
    fun addWatchBackground(customThemeData: CustomThemeData,progress : (Int) -> Unit,callback: (String) -> Unit){
        this.watchThemeProgressCallback = progress
        callBackStack["addWatchBackground"] = callback
        preProcessImg(customThemeData)
    }
    /**
     * Reports the total file count, the current index and per-file progress. It succeeds when the
     * SDK stops without an OTA path, and fails when it names one or reports an error.
     */
    fun updateWatchResource(zipPath: String, progress: (total: Int, index: Int, pct: Float) -> Unit, callback: (String) -> Unit) {
        // 将回调压入同一栈，使用独立 key
        callBackStack["updateWatchResource"] = callback
        // This catch only sees exceptions thrown synchronously while starting the update; later
        // errors arrive through onError.
        try {
            var total = 0
            JLWatchManager.shared.updateWatchResource(zipPath, object : OnUpdateResourceCallback {
                override fun onStart(filePath: String?, totalFile: Int) {
                    // A non-positive count is clamped to 1, so totalFile 0 produces progress(1, 0,
                    // 0f).
                    total = if (totalFile <= 0) 1 else totalFile
                    progress(total, 0, 0f)
                }

                override fun onProgress(index: Int, filePath: String?, progressValue: Float) {
                    progress(total, index, progressValue)
                }

                override fun onStop(otaFilePath: String?) {
                    if (!otaFilePath.isNullOrEmpty()) {
                        // 需要走 OTA
                        callWatchThemeFailed("Update resource requires OTA: $otaFilePath", "updateWatchResource")
                    } else {
                        callWatchThemeSuccess("updateWatchResource")
                    }
                }

                override fun onError(code: Int, message: String?) {
                    callWatchThemeFailed("Update resource failed: ${message ?: "Unknown"} (code: $code)", "updateWatchResource")
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "updateWatchResource 异常", e)
            callWatchThemeFailed("Update resource exception: ${e.message}", "updateWatchResource")
        }
    }
    /**
     * Serializes a BaseResponse built from 0 and the message, and hands the JSON to the callback
     * stored under callBackName; if none is stored, nothing happens.
     */
    fun callWatchThemeFailed(msg : String,callBackName: String){
        val baseResp = BaseResponse(0,msg,"Failed")
        var json = gsonInstance.toJson(baseResp)
        callBackStack[callBackName]?.invoke(json)
    }
    /**
     * Same as the failure path but with 1 and "Success", so callers tell outcomes apart by that
     * first field.
     */
    fun callWatchThemeSuccess(callBackName: String){
        val baseResp = BaseResponse(1,"Success","Success")
        var json = gsonInstance.toJson(baseResp)
        callBackStack[callBackName]?.invoke(json)
    }

    /**
     * retryCount starts at 0 and each failed transfer calls this again with one more, so a dial
     * gets at most three attempts (0, 1, 2) before failure is reported.
     */
    private fun handleJLWatch(localFile : File, retryCount: Int = 0) {
        val fileName = localFile.name
        val fileTargetPath = "${baseFileUrl}/watch/${fileName}"
        Log.i(TAG,"开始处理表盘文件: 源文件=${localFile.absolutePath}, 目标路径=${fileTargetPath} (retry=$retryCount)")
        // copyTo without overwrite throws when the target exists, so a copy left by an earlier run
        // or attempt is deleted first.
        if (File(fileTargetPath).exists()){
            Log.i(TAG,"删除已存在的表盘文件: ${fileTargetPath}")
            File(fileTargetPath).delete()
        }
        localFile.copyTo(File(fileTargetPath))
        Log.i(TAG,"表盘文件复制完成,开始传输到设备")
        blePeripheral.requestConnectionPriority(ConnectionPriority.HIGH)
        JLWatchManager.shared.createWatchFile(fileTargetPath, true,object : OnFatFileProgressListener{
            override fun onStart(filePath : String?) {
                Log.i(TAG,"设备传输开始: $filePath")
            }

            override fun onProgress(progress : Float) {
                // Fractional progress is truncated, so 42.9 becomes 42.
                var pg = progress.toInt()
                Log.d(TAG,"设备传输进度: $pg%")
                watchThemeProgressCallback?.invoke(pg)
            }

            override fun onStop(resultCode : Int) {
                Log.i(TAG,"设备传输完成,结果码: $resultCode (0=成功)")
                if (resultCode == 0){
                    // Only a zero result code counts as success, and the same target path is then
                    // made the current dial.
                    switchToNewDial(fileTargetPath)
                }else {
                    if (retryCount < 2) {
                        Log.w(TAG, "传输失败 (code=$resultCode), 尝试重试 (${retryCount + 1}/2)")
                        handleJLWatch(localFile, retryCount + 1)
                    } else {
                        callWatchThemeFailed("Failed to create watch file, error code: $resultCode", "addNewWatchTheme")
                    }
                }
            }

        })
    }

    /**
     * Checks run in order: empty path, extension, existence, then readable non-empty content. Each
     * failure reports to addNewWatchTheme and stops.
     */
    private fun preProcessFile(filePath: String){
        // 验证文件路径是否有效
        if(filePath.isEmpty()) {
            callWatchThemeFailed("File path is empty","addNewWatchTheme")
            return
        }
        // 验证文件格式是否支持 (.bin 或无扩展名都可以)
        val fileName = File(filePath).name
        // A name without a dot passes. A name with one passes only with a case-insensitive bin
        // suffix, so dial.BIN passes and dial.zip fails.
        val hasExtension = fileName.contains(".")
        if (hasExtension) {
            val fileExtension = filePath.substringAfterLast(".").lowercase()
            if (fileExtension != "bin") {
                Log.e(TAG, "文件扩展名不正确: $fileExtension, 应为 .bin 或无扩展名")
                callWatchThemeFailed("Invalid file format", "addNewWatchTheme")
                return
            }
        }
        Log.i(TAG, "文件格式验证通过: $fileName (有扩展名: $hasExtension)")
        val localFile = File(filePath)
        if (localFile.exists()){

            var  fileContent = readBinFile(localFile)
            // A null result (read error) and an empty array both count as failure.
            if (fileContent ==null || fileContent.isEmpty()){
                callWatchThemeFailed("Failed to read file","addNewWatchTheme")
                return
            }
            fileByte = fileContent
            fileSize = fileContent.size
            dataAddress= 0
            startFileRequest(localFile)
        }else{
            callWatchThemeFailed("File not found","addNewWatchTheme")
        }
    }

    private var fileByte = ByteArray(0)
    private var fileSize = 0
    private var dataAddress = 0
    private fun startFileRequest(fileTarget : File){
        handleJLWatch(fileTarget)
    }

    private fun switchToNewDial(path : String) {
        // 转换为 FAT 文件系统路径
        val fatPath = FatUtil.getFatFilePath(path)

        Log.i(TAG, "开始切换表盘: 原始路径=$path, FAT路径=$fatPath")
        Log.i(TAG, "JLWatchManager 认证状态: ${JLWatchManager.shared.isAuthPass}")
        Log.i(TAG, "设备信息: ${JLWatchManager.shared.deviceInfo}")

        JLWatchManager.shared.setCurrentWatchInfo(fatPath, object : OnWatchOpCallback<FatFile> {
            override fun onSuccess(fatFile: FatFile?) {
                Log.i(TAG, "表盘切换成功: ${fatFile?.path}")
                callWatchThemeSuccess("addNewWatchTheme")
            }

            override fun onFailed(error: BaseError?) {
                val errorMsg = error?.message ?: "Unknown error"
                val errorCode = error?.code ?: -1
                Log.e(TAG, "表盘切换失败: code=$errorCode, msg=$errorMsg")
                Log.e(TAG, "失败详情: $error")
                callWatchThemeFailed("Failed to switch to new dial: $errorMsg (code: $errorCode)", "addNewWatchTheme")
            }

        })
    }

    /**
     * Reads in 4096-byte chunks into memory; use closes the stream on every path, and an
     * IOException yields null.
     */
    private fun readBinFile(f: File): ByteArray? {
        try {
            FileInputStream(f).use { bin ->
                val buffer = ByteArray(4096)
                val bout = ByteArrayOutputStream()
                var len = 0
                while (bin.read(buffer).also { len = it } != -1) {
                    if (len > 0) {
                        bout.write(buffer, 0, len)
                    }
                }
                return bout.toByteArray()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    private fun preProcessImg(customThemeData: CustomThemeData) {
        // 验证文件路径是否有效
        if(customThemeData.imagePath.isEmpty()) {
            callWatchThemeFailed("File path is empty","addWatchBackground")
            return
        }

        // 验证文件格式是否支持
        val fileExtension = customThemeData.imagePath.substringAfterLast(".").lowercase()

        // A path without a dot makes substringAfterLast return the whole path, which fails this
        // check; jpeg is rejected as well.
        if (fileExtension != "png" && fileExtension != "jpg") {
            callWatchThemeFailed("Invalid file format","addWatchBackground")
            return
        }
        var localFile = File(customThemeData.imagePath)
        // A zero-length file is rejected the same way as a missing one.
        if (!localFile.exists() || localFile.length() == 0L){
            callWatchThemeFailed("File not found","addWatchBackground")
            return
        }
        // copy img to local
        val imgName = customThemeData.imagePath.substringAfterLast("/")
        val targetPath = "${baseFileUrl}/watch/img/${imgName}"
        imgLocalPath = targetPath
        val targetFile = File(targetPath)
        val parent = targetFile.parentFile
        if (parent != null && !parent.exists()) {
            if (!parent.mkdirs()) {
                callWatchThemeFailed("Failed to create directory","addWatchBackground")
                return
            }
        }
        // An earlier copy with the same name is replaced, unless the source is that copy itself.
        if (targetFile.canonicalPath != localFile.canonicalPath){
            localFile.copyTo(targetFile, overwrite = true)
        }

        // Runs on the main dispatcher. After sendWatchBgParameter it waits 2000 ms, then decodes,
        // crops and starts the conversion on that thread.
        MainScope().launch {
            sendWatchBgParameter(customThemeData)
            delay(2000)
            imageResizeForJL()
        }
    }

    /**
     * Chooses the sdkType passed to BmpConvert: 0 by default, 1 when deviceInfo.sdkType is 9, and
     * 2 when it is 9 and the config supports dial expand info. For any other device sdkType,
     * expand support leaves it at 0.
     */
    private fun imageResizeForJL(){
        // 确定 SDK 类型
        var sdkType = 0
        if(JLWatchManager.shared.deviceInfo.sdkType == 9){
            sdkType = 1
        }

        val config = JLWatchManager.shared.readWatchConfig()

        // 检查是否支持表盘扩展信息
        if(sdkType != 0 && config.functionOption.isSupportDialExpandInfo){
            sdkType = 2
        }

        val customDir = "${baseFileUrl}/watch/custom"
        val customDirFile = File(customDir)
        if (!customDirFile.exists()) {
            customDirFile.mkdirs()
        }

        // 裁剪图片
        val bitmap = BitmapFactory.decodeFile(imgLocalPath)
        val cropBitmap = BitmapUtil.getCropBitmap(
            config.dialExpandInfo,
            bitmap
        )
        // The crop and fill results overwrite fixed names in watch/custom on every run, and the
        // crop file is the one BmpConvert reads.
        val cropPath = "${baseFileUrl}/watch/custom/cut_crop.png"
        BitmapUtil.bitmapToFile(cropBitmap, cropPath, 100)

        // 填充图片
        val fillBitmap = BitmapUtil.getFillBitmap(
            config.dialExpandInfo,
            cropBitmap
        )
        val fillPath = "${baseFileUrl}/watch/custom/cut_fill.png"
        BitmapUtil.bitmapToFile(fillBitmap, fillPath, 100)

        //回收bitmap
        cropBitmap?.recycle()
        fillBitmap?.recycle()

        // For example, WATCH1 becomes BGP_W001; switchToCustomBg builds the same name, so the
        // enabled background matches this output file.
        val customBgFileName = jlCustomSuffix.replace("WATCH","BGP_W00")
        val outPath = "${baseFileUrl}/watch/custom/${customBgFileName}"
        mBmpConvert.bitmapConvert(
            sdkType,
            cropPath,
            outPath,
            object : OnConvertListener {
                override fun onStart(filePath: String?) {
                    // 转换开始
                }

                // Only a successful conversion moves on to the transfer; otherwise the background
                // request fails here.
                override fun onStop(isSuccess: Boolean, msg: String?) {
                    if (isSuccess) {
                        sendCustomDial(outPath)
                    } else {
                        callWatchThemeFailed("Failed to convert image","addWatchBackground")
                    }
                }
            })
    }

    /**
     * Same transfer call as the dial path but with no retry, and progress goes to the shared
     * receiver.
     */
    private fun sendCustomDial(path : String){
        JLWatchManager.shared.createWatchFile(path, true, object : OnFatFileProgressListener {
            override fun onStart(filePath: String?) {

            }

            override fun onProgress(progress: Float) {
                watchThemeProgressCallback?.invoke(progress.toInt())
            }

            override fun onStop(resultCode: Int) {
                onCustomDialStop(resultCode)
            }
        })
    }

    /**
     * On success it first selects the custom dial named by jlCustomSuffix at the device root, then
     * enables the background. Any failure stops the chain and reports to addWatchBackground.
     */
    private fun onCustomDialStop(resultCode: Int){
        if (resultCode == 0) {
            val customDialName = jlCustomSuffix
            JLWatchManager.shared.setCurrentWatchInfo("/${customDialName}",object : OnWatchOpCallback<FatFile>{
                override fun onSuccess(fatFile: FatFile?) {
                    switchToCustomBg()
                }

                override fun onFailed(error: BaseError?) {
                    callWatchThemeFailed("Failed to switch to custom dial","addWatchBackground")
                }

            })
        }else {
            callWatchThemeFailed("Failed to create custom dial","addWatchBackground")
        }
    }

    /**
     * Success here is the only point at which a background request reports success.
     */
    private fun switchToCustomBg(){
        val outFileName = jlCustomSuffix.replace("WATCH","BGP_W00")
        JLWatchManager.shared.enableCustomWatchBg("/${outFileName}",object : OnWatchOpCallback<FatFile>{
            override fun onSuccess(fatFile: FatFile?) {
                callWatchThemeSuccess("addWatchBackground")
            }

            override fun onFailed(error: BaseError) {
                callWatchThemeFailed("Failed to switch to custom dial ${error.message}","addWatchBackground")
            }

        })
    }

    private fun sendWatchBgParameter(customThemeData: CustomThemeData){

    }
}
