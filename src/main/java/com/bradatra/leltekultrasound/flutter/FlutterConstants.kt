/*
 * Shared compile-time constants for the Flutter integration: the engine cache key, the
 * platform-view type name, small Int action codes, Long identifiers, transfer status codes and a
 * list of measurement or annotation modes. Values are distinct within each group, but the groups
 * reuse the same small integers, so a code only has meaning together with its group.
 */
package com.bradatra.leltekultrasound.flutter

/**
 * Holds the same text as the private copy in FlutterEngineManagerImpl, which caches the engine
 * under that key.
 */
const val FlutterEngineID = "engine_id_symetec"
/**
 * Matches the view type name that FlutterEngineManagerImpl registers its PlatformViewFactory
 * under.
 */
const val FlutterNativeViewSymetecUs = "view_da_wei_us"


/**
 * Action codes 0 to 3, the same numbers as the Wi-Fi actions further down.
 */
const val usDialogAction = 0
const val usToastAction = 1
const val usShowLoadingAction = 2
const val usDismissLoadingAction = 3

/**
 * The identifiers below are Long values, while the action and status codes are Int.
 */
const val usConnectionError = 401L
/**
 * These four large identifiers count down by one from usRouterCaller to usLang.
 */
const val usAlertDialogCaller = 9999999998L
const val usRouterCaller = 9999999999L
const val usWifi = 9999999997L
const val usLang = 9999999996L
const val usViewModel = 100000L
const val usTransferViewModel = 100001L

const val usCode = 400L

/**
 * Wi-Fi action codes 0 to 2.
 */
const val usWifiDisconnectionAction = 0
const val usWifiConnectingAction = 1
const val usWifiUltraSnAction = 2


/**
 * 一般進度
 */
const val usTransferProgress = 0

/**
 * UE尚未所有資訊讀取, 跳轉覆蓋全部UI
 */
const val usTransferConnectingProbe = 1

/**
 * 重連探頭中
 */
const val usTransferReset = 2

/**
 * Transfer codes are grouped in bands with gaps: 0 to 3, 10 to 11 and 20 to 25.
 */
const val usTransferReconnectProbe = 3

/**
 * 確認已連接探頭
 */
const val usTransferConnectedProbe = 10

const val usTransferUsbAvailable = 11

/**
 * Fpga升級進度
 */
const val usTransferFpgaUpdateProgress = 20

/**
 * Fpga升級成功
 */
const val usTransferFpgaUpdateSuccess = 21

/**
 * Fpga升級失敗
 */
const val usTransferFpgaUpdateFail = 22

/**
 * Fpga升級重啟中
 */
const val usTransferFpgaUpdateReboot = 23

/**
 * Fpga升級電量過低
 */
const val usTransferFpgaUpdateBatteryLow = 24

/**
 * 裝置Ui更新完成
 */
const val usTransferFpgaUpdateFinished = 25

/**
 * Mode numbers run without gaps from 1 to 27; 0 is not used.
 */
const val ANNOTATE = 1
const val MEASURE = 2
const val PWMEASURE = 3
const val MMEASURE = 4
const val BLADDERMEASURE = 5
const val BLADDERANNOTATE = 6
const val SCREENSPLITEXPORT = 7
const val OBMIDLATEMEASURE = 8
const val OBEARLYMEASURE = 9
const val MSKMEASURE = 10
const val CARDIAC = 11
const val CCASTENOSISMEASURE = 12
const val AIMEASUREFAT = 13
const val AIMEASUREIMT = 14
const val AIMEASUREBLADDER = 15
const val AIMEASUREEF = 16
const val AIMEASUREFATDUAL = 17
const val AIMEASUREIVC = 18
const val OBCANINEMEASURE = 19
const val OBFELINEMEASURE = 20
const val MEASUREL = 21
const val MEASURER = 22
const val PELVISGYNMEASURE = 23
const val OBBOVINEMEASURE = 24
const val OBOVINEMEASURE = 25
const val OBPORCINEMEASURE = 26
const val OBEQUINEMEASURE = 27
