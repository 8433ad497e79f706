/*
 * Exposes device network provisioning to Flutter over a method channel: calls are routed through
 * the handler map filled in initMethodHandlers, and progress and results go back to Flutter as
 * DeviceDiscovered, ConfigProgress and ConfigStatus notifications. startConfig takes a static
 * lock, picks a path by config type, answers the call at once and starts a timeout thread. The
 * chosen path hands a DeviceInfo to AddDeviceBiz, provisions it with the Wi-Fi ssid and pwd, then
 * fetches a device token and binds the device to homeId. releaseLockAndStopConfig ends a run when
 * it binds, fails at a step or times out. The time-window, GPRS and DDQR handlers skip the lock
 * and provisioning, only bind through NetworkManager, and answer their call when binding
 * completes.
 */
package com.zenlerex.aliiot.plugins;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.business.devicecenter.api.add.AddDeviceBiz;
import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;
import com.aliyun.alink.business.devicecenter.api.add.IAddDeviceListener;
import com.aliyun.alink.business.devicecenter.api.add.ProvisionStatus;
import com.aliyun.alink.business.devicecenter.api.discovery.DiscoveryType;
import com.aliyun.alink.business.devicecenter.api.discovery.LocalDeviceMgr;
import com.aliyun.alink.business.devicecenter.base.DCErrorCode;
import com.zenlerex.aliiot.model.AliConfigTypeEnum;
import com.zenlerex.aliiot.model.ErrorCode;
import com.zenlerex.aliiot.model.IoTChannelName;
import com.zenlerex.aliiot.model.MethodName;
import com.zenlerex.aliiot.model.device.IoTBindDeviceDDQRRequest;
import com.zenlerex.aliiot.model.device.IoTBindDeviceGPRSRequest;
import com.zenlerex.aliiot.model.device.IoTBindDeviceRequest;
import com.zenlerex.aliiot.model.device.IoTBindDeviceTimeWindowRequest;
import com.zenlerex.aliiot.model.device.IoTNetworkConfigProgressResult;
import com.zenlerex.aliiot.model.device.IoTNetworkConfigResult;
import com.zenlerex.aliiot.model.device.IoTNetworkConfigStep;
import com.zenlerex.aliiot.model.device.IoTNetworkDiscoveredDeviceResult;
import com.zenlerex.aliiot.model.device.IoTNetworkGetDeviceTokenRequest;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** 设备配网 */
public class AliNetworkSDKPlugin extends AliBasePlugin {

    /**
     * These strings are written into DeviceInfo.linkType before the device is handed to
     * AddDeviceBiz; normalConfig compares its configType argument to CONFIG_TYPE_BLE with equals,
     * so the values must stay distinct.
     */
    private static final String CONFIG_TYPE_AP = "ForceAliLinkTypeSoftAP";
    private static final String CONFIG_TYPE_BLE = "ForceAliLinkTypeBLE";
    private static final String CONFIG_TYPE_BROADCAST = "ForceAliLinkTypeBroadcast";
    private static final String CONFIG_TYPE_QR = "ForceAliLinkTypeQR";
    private static final String CONFIG_TYPE_ZERO = "ForceAliLinkTypeZeroAP";
    /**
     * Seconds. Used by the timeout thread when args carries no "timeout", and as the provisioning
     * window passed to toggleProvision.
     */
    private static final int TIMEOUT_CONFIG_SECONDS = 60;

    // 是否正在配网
    private static final AtomicBoolean configuringLock = new AtomicBoolean(false);
    /**
     * configuringLock is held from a successful ensureNotConfiguring until
     * releaseLockAndStopConfig or stopConfig. isConfiguring marks that one device has actually
     * been handed to AddDeviceBiz, so further scan callbacks in the BLE and zero-config paths do
     * not start a second provisioning. Both are static, so every instance of this class in the
     * process shares one run at a time.
     */
    private static final AtomicBoolean isConfiguring = new AtomicBoolean(false);

    // 配网超时检测线程
    private Thread timeoutCheckThread;

    // 当前的设备集合
    private final ConcurrentMap<String, DeviceInfo> discoveredDevices = new ConcurrentHashMap<>();

    @Override
    protected String getMethodChannelName() {
        return IoTChannelName.NetworkSDK.getValue();
    }

    /**
     * Each method name received on the channel is routed to the handler registered here; all
     * handlers share the (args, result) signature.
     */
    @Override
    protected void initMethodHandlers() {
        methodHandlers.put(MethodName.Configuration_DiscoverDevice.getValue(), this::discoverDevice);
        methodHandlers.put(MethodName.Configuration_StopDiscover.getValue(), this::stopDiscover);
        methodHandlers.put(MethodName.Configuration_StartConfig.getValue(), this::startConfig);
        methodHandlers.put(MethodName.Configuration_StopConfig.getValue(), this::stopConfig);
        methodHandlers.put(MethodName.Configuration_TimeWindowConfig.getValue(),
                this::timeWindowConfig);
        methodHandlers.put(MethodName.Configuration_GPRSConfig.getValue(), this::gprsConfig);
        methodHandlers.put(MethodName.Configuration_DDQRConfig.getValue(), this::ddqrConfig);
    }

    /** 发现设备 */
    private void discoverDevice(Map<String, Object> args, MethodChannel.Result result) {
        // Takes neither configuring flag, so a scan can be started whether or not a configuration
        // run holds the lock.
        Log.i(TAG, "开始发现设备");

        // 清除发现的设备
        discoveredDevices.clear();

        // 发现BLE设备
        EnumSet<DiscoveryType> discoveryTypeSet = EnumSet.of(DiscoveryType.BLE_ENROLLEE_DEVICE);
        // The callback can fire many times. Each firing notifies Flutter with only the devices in
        // that firing's list, while discoveredDevices keeps collecting entries from every firing
        // until the next discoverDevice clears it.
        LocalDeviceMgr.getInstance()
                .startDiscovery(
                        getApplication(),
                        discoveryTypeSet,
                        null,
                        (type, list) -> {
                            // 发现的设备列表
                            List<IoTNetworkDiscoveredDeviceResult.Item> resultDevices =
                                    new ArrayList<>();

                            // 缓存的设备信息
                            for (DeviceInfo deviceInfo : list) {
                                Log.i(
                                        TAG,
                                        String.format(
                                                "发现设备, deviceInfo => %s", deviceInfo));
                                // Key rule: the device name when present, otherwise the MAC with
                                // colons removed and lower-cased, e.g. "AA:BB:CC:11:22:33" becomes
                                // "aabbcc112233". The same key goes into the notified item, so
                                // Flutter can pass it back as deviceName in startConfig and
                                // normalConfig will find the cached DeviceInfo.
                                String key =
                                        deviceInfo.deviceName != null
                                                ? deviceInfo.deviceName
                                                : deviceInfo.mac.replace(":", "").toLowerCase();
                                // A later firing that reports the same key replaces the earlier
                                // DeviceInfo.
                                discoveredDevices.put(
                                        key, deviceInfo);

                                resultDevices.add(
                                        new IoTNetworkDiscoveredDeviceResult.Item(
                                                deviceInfo.deviceId,
                                                key,
                                                deviceInfo.productKey,
                                                deviceInfo.productId,
                                                deviceInfo.mac));
                            }

                            // 通知发现的设备列表
                            IoTNetworkDiscoveredDeviceResult ntfResult =
                                    new IoTNetworkDiscoveredDeviceResult(resultDevices);
                            invokeFlutterChannelMethodWithSuccess(
                                    MethodName.Configuration_NTF_DeviceDiscovered.getValue(),
                                    ntfResult);
                        });

        // Answered as soon as the scan starts; found devices arrive later through
        // Configuration_NTF_DeviceDiscovered.
        methodChannelSuccess(result, true);
    }

    /** 停止发现设备 */
    private void stopDiscover(Map<String, Object> args, MethodChannel.Result result) {
        Log.i(TAG, "停止发现设备");
        // Only the scan stops; discoveredDevices keeps its entries, so a following BLE startConfig
        // can still use a cached device.
        LocalDeviceMgr.getInstance().stopDiscovery();
        methodChannelSuccess(result, true);
    }

    /** 开始配网 */
    private void startConfig(Map<String, Object> args, MethodChannel.Result result) {
        // 网络类型
        AliConfigTypeEnum configType =
                AliConfigTypeEnum.stringToEnum(String.valueOf(args.get("networkConfigType")));

        // 互斥锁配网
        if (!ensureNotConfiguring()) {
            // When busy, the failure was already reported through the ConfigStatus notification in
            // ensureNotConfiguring; this call's result is answered with the same failure.
            methodChannelFail(
                    result,
                    ErrorCode.ErrDeviceNetworkConfigInProgress,
                    ErrorCode.ErrDeviceNetworkConfigInProgress.getErrorResId());
            return;
        }

        // 尝试配网
        switch (configType) {
            case BleSupportConfig: // 蓝牙设备
                // With deviceName in args this configures at once; without it a scan runs first,
                // and the lock stays held while waiting for a device.
                startBleDeviceDiscovery(args);
                break;
            case APConfig: // AP方式配网
                normalConfig(CONFIG_TYPE_AP, args);
                break;
            case BroadcastConfig: // 广播配网
                normalConfig(CONFIG_TYPE_BROADCAST, args);
                break;
            case QRCodeConfig: // 二维码配网
                normalConfig(CONFIG_TYPE_QR, args);
                break;
            case ZeroConfig: // 零配
                // Zero config discovers cloud enrollee devices and provisions the first one
                // reported; ssid, pwd and homeId are read from args as in the other paths.
                localDeviceMgrConfig(EnumSet.of(DiscoveryType.CLOUD_ENROLLEE_DEVICE), args);
                break;
            default:
                Log.e(TAG, "未知的配网方式");
                // Answers the call with a failure and releases the lock taken above; without the
                // release every later startConfig would be refused as already in progress.
                methodChannelFail(
                        result,
                        ErrorCode.ErrDeviceNetworkConfigFailed,
                        ErrorCode.ErrDeviceNetworkConfigFailed.getErrorResId());
                releaseLockAndStopConfig();
                return;
        }

        // Success means only that configuration has started; the outcome arrives later as
        // ConfigProgress and ConfigStatus notifications. The timeout thread is started after this
        // answer.
        methodChannelSuccess(result, true);

        // 启动超时检测
        checkConfigTimeout(args);
    }

    /** 停止配网 */
    private void stopConfig(Map<String, Object> args, MethodChannel.Result result) {
        // The timeout thread is interrupted here as in releaseLockAndStopConfig, so it cannot wake
        // later and report a timeout for the next run, which holds configuringLock by then.
        if (configuringLock.get()) {
            // Clearing both flags lets the next startConfig take the lock and lets normalConfig
            // accept a new device.
            Log.d(TAG, "释放配网锁");
            configuringLock.set(false);
            isConfiguring.set(false);
        }
        if (timeoutCheckThread != null) {
            timeoutCheckThread.interrupt();
            timeoutCheckThread = null;
        }
        // Runs even when no lock was held, so this also stops a scan started by discoverDevice.
        internalStopConfig();
        methodChannelSuccess(result, true);
    }

    /** 时间窗口配网 */
    private void timeWindowConfig(Map<String, Object> args, MethodChannel.Result result) {
        // String.valueOf turns a missing key into the text "null" rather than null. This handler
        // takes no lock and starts no timeout, so it can run alongside a startConfig run.
        String homeId = String.valueOf(args.get("homeId"));
        String productKey = String.valueOf(args.get("productKey"));
        String devName = String.valueOf(args.get("deviceName"));
        Log.i(
                TAG,
                String.format(
                        "开始时间窗口配网(蜂窝网、蓝牙、Zigee, etc): devName => %s, productKey => %s, homeId => %s",
                        devName, productKey, homeId));

        // On success the callback reports BINDED progress, then a ConfigStatus success carrying
        // the iotId, then answers the call with the same result serialized to JSON by fastjson.
        IoTBindDeviceTimeWindowRequest request =
                new IoTBindDeviceTimeWindowRequest(
                        homeId,
                        productKey,
                        devName,
                        bindDeviceOutput -> {
                            Log.i(
                                    TAG,
                                    String.format(
                                            "时间窗口设备绑定成功, deviceName => %s",
                                            bindDeviceOutput.getDeviceName()));
                            IoTNetworkConfigProgressResult configResult =
                                    new IoTNetworkConfigProgressResult(
                                            devName,
                                            productKey,
                                            IoTNetworkConfigStep.BINDED);
                            invokeFlutterChannelMethodWithSuccess(
                                    MethodName.Configuration_NTF_ConfigProgress.getValue(),
                                    configResult);

                            IoTNetworkConfigResult ntfResult =
                                    new IoTNetworkConfigResult(
                                            devName,
                                            productKey,
                                            bindDeviceOutput.getIotId());
                            invokeFlutterChannelMethodWithSuccess(
                                    MethodName.Configuration_NTF_ConfigStatus.getValue(),
                                    ntfResult);
                            // The call is answered only here or in the failure callback, so
                            // Flutter's awaited call stays open until NetworkManager responds.
                            result.success(JSON.toJSONString(ntfResult));
                        },
                        (errorCode, errorMessage) -> {
                            Log.e(
                                    TAG,
                                    String.format(
                                            "时间窗口设备绑定失败, code => %s, err => %s",
                                            errorCode, errorMessage));

                            // Failure is reported twice, as a ConfigStatus notification and as the
                            // call's error, both with ErrBindDeviceFailed and the callback's
                            // message; errorCode is only logged.
                            invokeFlutterChannelMethodWithFailed(
                                    MethodName.Configuration_NTF_ConfigStatus,
                                    ErrorCode.ErrBindDeviceFailed,
                                    errorMessage);

                            result.error(ErrorCode.ErrBindDeviceFailed.getValue(), errorMessage, null);
                        });

        // Sends the request; the callbacks above run when it completes.
        NetworkManager.getInstance().bindDeviceTimeWindow(request);
    }

    /** GPRS配网 */
    private void gprsConfig(Map<String, Object> args, MethodChannel.Result result) {
        // Follows the same flow as timeWindowConfig; only the request type and the NetworkManager
        // method differ.
        String homeId = String.valueOf(args.get("homeId"));
        String productKey = String.valueOf(args.get("productKey"));
        String devName = String.valueOf(args.get("deviceName"));
        Log.i(
                TAG,
                String.format(
                        "开始GPRS配网(蜂窝网、蓝牙、Zigee, etc): devName => %s, productKey => %s, homeId => %s",
                        devName, productKey, homeId));

        IoTBindDeviceGPRSRequest request =
                new IoTBindDeviceGPRSRequest(
                        homeId,
                        productKey,
                        devName,
                        bindDeviceOutput -> {
                            Log.i(
                                    TAG,
                                    String.format(
                                            "GPRS设备绑定成功, deviceName => %s",
                                            bindDeviceOutput.getDeviceName()));
                            IoTNetworkConfigProgressResult configResult =
                                    new IoTNetworkConfigProgressResult(
                                            devName,
                                            productKey,
                                            IoTNetworkConfigStep.BINDED);
                            invokeFlutterChannelMethodWithSuccess(
                                    MethodName.Configuration_NTF_ConfigProgress.getValue(),
                                    configResult);

                            IoTNetworkConfigResult ntfResult =
                                    new IoTNetworkConfigResult(
                                            devName,
                                            productKey,
                                            bindDeviceOutput.getIotId());
                            invokeFlutterChannelMethodWithSuccess(
                                    MethodName.Configuration_NTF_ConfigStatus.getValue(),
                                    ntfResult);
                            result.success(JSON.toJSONString(ntfResult));
                        },
                        (errorCode, errorMessage) -> {
                            Log.e(
                                    TAG,
                                    String.format(
                                            "GPRS设备绑定失败, code => %s, err => %s",
                                            errorCode, errorMessage));

                            invokeFlutterChannelMethodWithFailed(
                                    MethodName.Configuration_NTF_ConfigStatus,
                                    ErrorCode.ErrBindDeviceFailed,
                                    errorMessage);

                            result.error(ErrorCode.ErrBindDeviceFailed.getValue(), errorMessage, null);
                        });

        // Sends the request; the call is answered from the callbacks above.
        NetworkManager.getInstance().bindDeviceGPRS(request);
    }

    /** DDQR配网 */
    private void ddqrConfig(Map<String, Object> args, MethodChannel.Result result) {
        String homeId = String.valueOf(args.get("homeId"));
        String productKey = String.valueOf(args.get("productKey"));
        String devName = String.valueOf(args.get("deviceName"));
        Log.i(
                TAG,
                String.format(
                        "开始DDQR配网(蜂窝网、蓝牙、Zigee, etc): devName => %s, productKey => %s, homeId => %s",
                        devName, productKey, homeId));

        // DDQR also needs token, insideClientId and insideToken; as with the other fields, a
        // missing key becomes the string "null".
        String token = String.valueOf(args.get("token"));
        String insideClientId = String.valueOf(args.get("insideClientId"));
        String insideToken = String.valueOf(args.get("insideToken"));

        IoTBindDeviceDDQRRequest request =
                new IoTBindDeviceDDQRRequest(
                        homeId,
                        productKey,
                        devName,
                        token,
                        insideClientId,
                        insideToken,
                        bindDeviceOutput -> {
                            Log.i(
                                    TAG,
                                    String.format(
                                            "DDQR设备绑定成功, deviceName => %s",
                                            bindDeviceOutput.getDeviceName()));
                            IoTNetworkConfigProgressResult configResult =
                                    new IoTNetworkConfigProgressResult(
                                            devName,
                                            productKey,
                                            IoTNetworkConfigStep.BINDED);
                            invokeFlutterChannelMethodWithSuccess(
                                    MethodName.Configuration_NTF_ConfigProgress.getValue(),
                                    configResult);

                            IoTNetworkConfigResult ntfResult =
                                    new IoTNetworkConfigResult(
                                            devName,
                                            productKey,
                                            bindDeviceOutput.getIotId());
                            invokeFlutterChannelMethodWithSuccess(
                                    MethodName.Configuration_NTF_ConfigStatus.getValue(),
                                    ntfResult);
                            result.success(JSON.toJSONString(ntfResult));
                        },
                        (errorCode, errorMessage) -> {
                            Log.e(
                                    TAG,
                                    String.format(
                                            "DDQR设备绑定失败, code => %s, err => %s",
                                            errorCode, errorMessage));

                            invokeFlutterChannelMethodWithFailed(
                                    MethodName.Configuration_NTF_ConfigStatus,
                                    ErrorCode.ErrBindDeviceFailed,
                                    errorMessage);

                            result.error(ErrorCode.ErrBindDeviceFailed.getValue(), errorMessage, null);
                        });

        // Sends the request; the call is answered from the callbacks above.
        NetworkManager.getInstance().bindDeviceDDQR(request);
    }

    // 停止当前配网
    private void internalStopConfig() {
        Log.d(TAG, "停止配网");
        // Both stops share one try block, so any exception is swallowed; if stopDiscovery throws,
        // stopAddDevice is not reached. Called from stopConfig, the timeout thread and
        // releaseLockAndStopConfig.
        try {
            LocalDeviceMgr.getInstance().stopDiscovery();
            AddDeviceBiz.getInstance().stopAddDevice();
        } catch (Exception ignored) {
        }
    }

    /** 发现并配网BLE设备 */
    private void startBleDeviceDiscovery(Map<String, Object> args) {
        // A deviceName means Flutter picked a device from discoverDevice results, so normalConfig
        // can use its cached DeviceInfo and no scan runs here.
        Object devName = args.get("deviceName");
        if (devName != null) { // 设备名存在, 说明已经发现设备信息
            normalConfig(CONFIG_TYPE_BLE, args);
            return;
        }

        // 发现BLE设备
        EnumSet<DiscoveryType> discoveryTypeSet = EnumSet.of(DiscoveryType.BLE_ENROLLEE_DEVICE);
        LocalDeviceMgr.getInstance()
                .startDiscovery(
                        getApplication(),
                        discoveryTypeSet,
                        null,
                        (type, list) -> {
                            // Empty firings are ignored and the scan keeps running until a device
                            // appears, stopConfig is called or the timeout fires.
                            if (list == null || list.isEmpty()) {
                                // 没有设备可以配网
                                return;
                            }

                            // Only the first device of a firing is used. Later firings still send
                            // a DISCOVERED report, but normalConfig returns early once
                            // isConfiguring is set.
                            DeviceInfo deviceInfo = list.get(0);
                            Log.i(TAG, String.format("发现设备, deviceName => %s", deviceInfo.deviceName));

                            // 上报发现的设备
                            IoTNetworkConfigProgressResult configResult =
                                    new IoTNetworkConfigProgressResult(
                                            deviceInfo.deviceName,
                                            deviceInfo.productKey,
                                            IoTNetworkConfigStep.DISCOVERED);
                            invokeFlutterChannelMethodWithSuccess(
                                    MethodName.Configuration_NTF_ConfigProgress.getValue(),
                                    configResult);

                            // 指定设备Id, 并开始配网
                            args.put("deviceId", deviceInfo.id);
                            // The deviceId written into args just above changes the caller's map,
                            // which must therefore be mutable. deviceName is still absent, so
                            // normalConfig builds a fresh DeviceInfo for this deviceId and does not
                            // report DISCOVERED a second time.
                            normalConfig(CONFIG_TYPE_BLE, args);
                        });
    }

    /** AP、BLE、广播、二维码方式配网 */
    private void normalConfig(String configType, Map<String, Object> args) {
        // Once a device is being provisioned, calls from further scan firings return here without
        // touching AddDeviceBiz; the flag is cleared by releaseLockAndStopConfig or stopConfig.
        if (isConfiguring.get()) {
            Log.d(TAG, "其他设备正在配网，忽略配网请求");
            return;
        }
        isConfiguring.set(true);

        // Missing keys become the text "null". ssid and pwd reach toggleProvision through
        // startAddDevice, and homeId is carried on to the bind step.
        String ssid = String.valueOf(args.get("ssid"));
        String pwd = String.valueOf(args.get("pwd"));
        String productKey = String.valueOf(args.get("productKey"));
        String productId = String.valueOf(args.get("productId"));
        String homeId = String.valueOf(args.get("homeId"));
        Object deviceName = args.get("deviceName");

        // 按照BLE方式配网, 并且具备设备名, 说明已经在上一步扫描到了需要配网的设备
        DeviceInfo device = null;
        // Only the BLE path with a device name looks in the discovery cache, and the name must be
        // a String key built in discoverDevice. If the key is not cached, for example because a
        // later discovery cleared it, a fresh DeviceInfo with only productKey and productId (and
        // the deviceId a BLE scan found) is used instead.
        if (configType.equals(CONFIG_TYPE_BLE) && deviceName != null) {
            device = discoveredDevices.get((String) deviceName);
        }

        // 创建设备信息
        if (device == null) {
            device = new DeviceInfo();

            // 设备productKey
            device.productKey = productKey;

            // 设备productId
            device.productId = productId;

            // 设备Id, from the BLE scan in startBleDeviceDiscovery
            device.id = (String) args.get("deviceId");
        }

        // 设置配网方式
        device.linkType = configType;

        // 指定了设备名时, 上报
        if (deviceName != null) {
            // The DISCOVERED report is sent only when a device name was given.
            // 上报发现的设备
            IoTNetworkConfigProgressResult configResult =
                    new IoTNetworkConfigProgressResult(
                            device.deviceName, device.productKey, IoTNetworkConfigStep.DISCOVERED);
            // The reported name comes from the DeviceInfo, not from args: a cached device carries
            // its scanned name, while a freshly built one has no deviceName set here.
            invokeFlutterChannelMethodWithSuccess(
                    MethodName.Configuration_NTF_ConfigProgress.getValue(), configResult);
        }

        // 配网信息
        AddDeviceBiz.getInstance().setDevice(device);

        // 开始配网
        startAddDevice(ssid, pwd, homeId);
    }

    /**
     * 利用{@link LocalDeviceMgr}来配网
     *
     * @param discoveryTypeSet 发现设备的类型
     * @param args 配网参数
     */
    private void localDeviceMgrConfig(
            EnumSet<DiscoveryType> discoveryTypeSet, Map<String, Object> args) {
        // Read once before the scan so the discovery callback can use them through the
        // startAddDevice call.
        final String ssid = String.valueOf(args.get("ssid"));
        final String pwd = String.valueOf(args.get("pwd"));
        final String homeId = String.valueOf(args.get("homeId"));

        // A one-element array lets the lambda store the chosen device, since a lambda cannot
        // assign a local variable.
        final DeviceInfo[] discoveredDeviceInfo = {null};
        LocalDeviceMgr.getInstance()
                .startDiscovery(
                        getApplication(),
                        discoveryTypeSet,
                        null,
                        (type, deviceList) -> {
                            // Empty firings are ignored; the scan keeps running until a device is
                            // found, stopConfig is called or the timeout fires.
                            if (deviceList == null || deviceList.isEmpty()) {
                                // 没有设备可以配网
                                return;
                            }

                            // Only a cloud enrollee result is kept, and only the first device in
                            // that list; it is provisioned here, once per run.
                            if (type == DiscoveryType.CLOUD_ENROLLEE_DEVICE && !isConfiguring.getAndSet(true)) {
                                // The DeviceInfo from the scan result is changed in place to carry
                                // the zero-config link type and is then given to AddDeviceBiz as
                                // is.
                                discoveredDeviceInfo[0] = deviceList.get(0);

                                // 指定零配方式并开始配网
                                discoveredDeviceInfo[0].linkType = CONFIG_TYPE_ZERO;
                                AddDeviceBiz.getInstance().setDevice(discoveredDeviceInfo[0]);
                                startAddDevice(ssid, pwd, homeId);
                            }
                        });
    }

    /** 配网开始 */
    private void startAddDevice(String ssid, String pwd, String homeId) {
        // The listener drives the rest of the run: a failed pre-check or a failed provisioned
        // result ends it with a ConfigStatus failure and releaseLockAndStopConfig, and a
        // successful result moves on to getDeviceToken.
        AddDeviceBiz.getInstance()
                .startAddDevice(
                        getApplication(),
                        new IAddDeviceListener() {
                            @Override
                            public void onPreCheck(boolean ok, DCErrorCode dcErrMsg) {
                                Log.d(
                                        TAG,
                                        String.format(
                                                "provision: 配网检查, success => %b",
                                                ok));
                                // Pre-check failure is reported as ErrFindDeviceFailed with the
                                // SDK's message.
                                if (!ok) {
                                    invokeFlutterChannelMethodWithFailed(
                                            MethodName.Configuration_NTF_ConfigStatus,
                                            ErrorCode.ErrFindDeviceFailed,
                                            dcErrMsg.msg);
                                    releaseLockAndStopConfig();
                                }
                            }

                            @Override
                            public void onProvisionPrepare(int prepareType) {
                                Log.d(TAG, "provision: 配网准备");
                                // Only prepare type 1 sends the ssid, pwd and 60-second window
                                // through toggleProvision; other prepare types do nothing here.
                                if (prepareType == 1) {
                                    // 激活设备
                                    AddDeviceBiz.getInstance()
                                            .toggleProvision(
                                                    ssid,
                                                    pwd,
                                                    TIMEOUT_CONFIG_SECONDS);
                                }
                            }

                            @Override
                            public void onProvisioning() {
                                Log.d(TAG, "provision: 配网中");
                            }

                            @Override
                            public void onProvisionStatus(ProvisionStatus status) {
                                Log.i(TAG, "provision: 配网状态 => " + status);
                            }

                            @Override
                            public void onProvisionedResult(
                                    boolean ok, DeviceInfo deviceInfo, DCErrorCode dcErrMsg) {
                                // On success the lock stays held; the token and bind steps that
                                // follow release it when they finish.
                                if (ok) {
                                    Log.i(
                                            TAG,
                                            String.format(
                                                    "provision: 配网成功, devName => %s",
                                                    deviceInfo));

                                    final IoTNetworkConfigProgressResult configResult =
                                            new IoTNetworkConfigProgressResult(
                                                    deviceInfo.deviceName,
                                                    deviceInfo.productKey,
                                                    IoTNetworkConfigStep.CONNECTED_CLOUD);
                                    invokeFlutterChannelMethodWithSuccess(
                                            MethodName.Configuration_NTF_ConfigProgress
                                                    .getValue(),
                                            configResult);

                                    // homeId captured from the startConfig args is passed along so
                                    // the bind step knows the target group.
                                    getDeviceToken(
                                            deviceInfo.productKey, deviceInfo.deviceName, homeId);
                                    return;
                                }
                                Log.i(
                                        TAG,
                                        String.format(
                                                "provision失败, devName => %s, err => %s",
                                                deviceInfo,
                                                dcErrMsg));
                                // A failed provisioning is reported as
                                // ErrDeviceNetworkConfigFailed with the SDK's message, then the
                                // run is ended.
                                invokeFlutterChannelMethodWithFailed(
                                        MethodName.Configuration_NTF_ConfigStatus,
                                        ErrorCode.ErrDeviceNetworkConfigFailed,
                                        dcErrMsg.msg);
                                releaseLockAndStopConfig();
                            }
                        });
    }

    /**
     * 配网成功以后, 为设备获取token
     *
     * @param homeId 绑定的用户组ID
     */
    private void getDeviceToken(String productKey, String deviceName, String homeId) {
        // Second stage after provisioning: the token for the provisioned productKey and
        // deviceName. Success hands cloudInfo.token to bindDevice; failure ends the run.
        IoTNetworkGetDeviceTokenRequest request =
                new IoTNetworkGetDeviceTokenRequest(
                        getApplication(),
                        productKey,
                        deviceName,
                        cloudInfo -> {
                            Log.i(
                                    TAG,
                                    String.format(
                                            "获取device token成功, devName => %s",
                                            deviceName));
                            bindDevice(productKey, deviceName, cloudInfo.token, homeId);
                        },
                        (errorCode, errorMessage) -> {
                            Log.i(
                                    TAG,
                                    String.format(
                                            "获取device token失败, devName => %s, err => %s",
                                            deviceName, errorMessage));
                            // The notification carries the error's resource id, not the
                            // errorMessage from the callback, which is only logged.
                            invokeFlutterChannelMethodWithFailed(
                                    MethodName.Configuration_NTF_ConfigStatus,
                                    ErrorCode.ErrGetTokenFailed,
                                    ErrorCode.ErrGetTokenFailed.getErrorResId());
                            releaseLockAndStopConfig();
                        });
        NetworkManager.getInstance().getDeviceToken(request);
    }

    /** 绑定设备到组 */
    private void bindDevice(String productKey, String deviceName, String token, String homeId) {
        Log.i(
                TAG,
                String.format(
                        "开始绑定设备, devName => %s, productKey => %s, homeId => %s",
                        deviceName, productKey, homeId));
        // Final stage: binds the device to homeId using the token. Both outcomes end with
        // releaseLockAndStopConfig, which is the normal end of a startConfig run.
        IoTBindDeviceRequest request =
                new IoTBindDeviceRequest(
                        token,
                        productKey,
                        deviceName,
                        homeId,
                        bindDeviceOutput -> {
                            Log.i(
                                    TAG,
                                    String.format(
                                            "设备绑定成功, deviceName => %s",
                                            bindDeviceOutput.getDeviceName()));
                            IoTNetworkConfigProgressResult configResult =
                                    new IoTNetworkConfigProgressResult(
                                            deviceName,
                                            productKey,
                                            IoTNetworkConfigStep.BINDED);
                            invokeFlutterChannelMethodWithSuccess(
                                    MethodName.Configuration_NTF_ConfigProgress.getValue(),
                                    configResult);

                            IoTNetworkConfigResult ntfResult =
                                    new IoTNetworkConfigResult(
                                            deviceName,
                                            productKey,
                                            bindDeviceOutput.getIotId());
                            // This ConfigStatus success with the iotId is the final result Flutter
                            // receives for the run; no MethodChannel.Result is answered here
                            // because startConfig already answered its call.
                            invokeFlutterChannelMethodWithSuccess(
                                    MethodName.Configuration_NTF_ConfigStatus.getValue(),
                                    ntfResult);
                            // 释放配网锁
                            releaseLockAndStopConfig();
                        },
                        (errorCode, errorMessage) -> {
                            Log.e(
                                    TAG,
                                    String.format(
                                            "设备绑定失败, code => %s, err => %s",
                                            errorCode, errorMessage));

                            // Bind failure is reported as ErrBindDeviceFailed with the callback's
                            // message before the run is ended.
                            invokeFlutterChannelMethodWithFailed(
                                    MethodName.Configuration_NTF_ConfigStatus,
                                    ErrorCode.ErrBindDeviceFailed,
                                    errorMessage);
                            releaseLockAndStopConfig();
                        });

        // Sends the bind request; the callbacks above run when it completes.
        NetworkManager.getInstance().bindDevice(request);
    }

    /**
     * While a run holds configuringLock this sends an InProgress ConfigStatus failure and returns
     * false; otherwise it takes the lock and returns true. The lock stays set until
     * releaseLockAndStopConfig or stopConfig clears it.
     */
    private boolean ensureNotConfiguring() {
        // 存在其他线程正在配网
        if (configuringLock.get()) {
            Log.e(TAG, "其他线程正在配网");
            invokeFlutterChannelMethodWithFailed(
                    MethodName.Configuration_NTF_ConfigStatus,
                    ErrorCode.ErrDeviceNetworkConfigInProgress,
                    ErrorCode.ErrDeviceNetworkConfigInProgress.getErrorResId());
            return false;
        }
        Log.d(TAG, "获得配网锁");
        configuringLock.set(true);
        return true;
    }

    /** 查看配网是否超时 */
    private void checkConfigTimeout(Map<String, Object> args) {
        // A new thread is made for each run and kept in timeoutCheckThread so stopConfig and
        // releaseLockAndStopConfig can interrupt it.
        timeoutCheckThread =
                new Thread(
                        () -> {
                            // 超时时间
                            Object timeoutOrNull = args.get("timeout");
                            // "timeout" is read when the thread starts and must be an Integer in
                            // seconds; e.g. 120 waits two minutes, while an absent key waits 60.
                            final int timeout =
                                    timeoutOrNull != null
                                            ? (Integer) timeoutOrNull
                                            : TIMEOUT_CONFIG_SECONDS;
                            try {
                                // An interrupt during the sleep returns without reporting
                                // anything; that is how a finished or stopped run cancels the
                                // check.
                                TimeUnit.SECONDS.sleep(timeout);
                            } catch (InterruptedException ignored) {
                                Log.i(TAG, "停止超时检查线程");
                                return;
                            }

                            // 配网还在继续, 释放锁
                            if (configuringLock.get()) {
                                // The lock still being held after the wait means the run has not
                                // finished, so the thread stops the SDK work, reports
                                // ErrDeviceNetworkConfigTimeout and releases the flags.
                                Log.e(
                                        TAG,
                                        String.format(
                                                "设备配网超时, timeout => %d",
                                                timeout));
                                internalStopConfig();
                                invokeFlutterChannelMethodWithFailed(
                                        MethodName.Configuration_NTF_ConfigStatus,
                                        ErrorCode.ErrDeviceNetworkConfigTimeout,
                                        ErrorCode.ErrDeviceNetworkConfigTimeout.getErrorResId());
                                releaseLockAndStopConfig();
                            }
                        },
                        "Thread-network-config-timeout-check");
        timeoutCheckThread.start();
    }

    /** 释放配网锁, 并且停止内部流程 */
    private void releaseLockAndStopConfig() {
        // Called on every end of a startConfig run: bind success or failure, token failure, failed
        // pre-check or provisioning, an unknown type and timeout.
        Log.d(TAG, "释放配网锁并停止配网");
        // Clearing both flags lets the next startConfig take the lock and lets normalConfig accept
        // a new device.
        configuringLock.set(false);
        isConfiguring.set(false);
        internalStopConfig();

        // Interrupting the pending timeout thread keeps it from waking later and reporting a
        // timeout; clearing the field means a repeated call does not interrupt it again.
        if (timeoutCheckThread != null) {
            timeoutCheckThread.interrupt();
            timeoutCheckThread = null;
        }
    }
}
