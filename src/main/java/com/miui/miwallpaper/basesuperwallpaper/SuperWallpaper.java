package com.miui.miwallpaper.basesuperwallpaper;

import android.app.BroadcastOptions;
import android.app.KeyguardManager;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.service.wallpaper.WallpaperService;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.miui.miwallpaper.MiuiWallpaperManager;
import com.miui.miwallpaper.UIDarkModeHelper;
import com.miui.miwallpaper.baselib.log.Logger;
import com.miui.miwallpaper.baselib.utils.AodUtils;
import com.miui.miwallpaper.baselib.utils.DisplayUtils;
import com.miui.miwallpaper.baselib.utils.PackageUtils;
import com.miui.miwallpaper.baselib.utils.WallpaperAuthorityUtils;
import com.miui.miwallpaper.thread.OnThreadCreateListener;
import com.miui.miwallpaper.thread.S1Thread;
import com.miui.miwallpaper.thread.bhook.S1ThreadHooker;
import com.miui.miwallpaper.utils.ReflectionHelper;
import com.miui.miwallpaper.utils.SystemBuildUtils;
import com.xiaomi.filamentplayer.FilamentPlayer;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public abstract class SuperWallpaper extends WallpaperService {

    static final SimpleDateFormat FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

    public static final int FLAG_SUPPORT_FOLDER_ANIM = 0x1;
    public static final int FLAG_SUPPORT_DARGICON_ANIM = 0x1 << 1;

    public static final String RECEIVER_ACTION_LAND_CHANGE = "miui.miwallpaper.action.LAND_CHANGE";

    protected final String TAG = getClass().getSimpleName();
    private static final int MSG_FILAMENT_PAUSE = 1;
    private static final int MSG_VISIBILITY_CHANGE_FALSE = 2;
    private static final int MSG_INIT_TIMEOUT = 3;
    private static final int INIT_TIMEOUT = 10000;
    private static ReentrantLock sReentrantLock = new ReentrantLock();
    private static Condition sCondition = sReentrantLock.newCondition();
    private static final String COM_ANDROID_SYSTEMUI_SCREEN_ON = "com.android.systemui.SCREEN_ON";

    private ComponentName mComponentName;

    public static SuperWallpaper mCurrentWallpaper;
    private Set<Integer> mFilamentEngineLoopTids = new HashSet<>();
    private int mCounter = 0;
    private int mVisibleSurfaces = 0;
    private int mRefreshRate = 0;
    private int mDensityDpi = 0;
    private int mWidth = 0;
    private int mHeight = 0;
    private FilamentPlayer mFilamentPlayer;
    private SurfaceHolder mHolder;
    private WallpaperManager mWallpaperManager;
    private String mStateEvent;
    private boolean mHadUnLocked;
    private boolean prevLandscape = false;
    private Rect mCurrentScreenRect;
    private Intent mIntent;
    private boolean mScreenOff;

    // Supported animation
    protected int mAnimSupportFlag = FLAG_SUPPORT_FOLDER_ANIM;

    private boolean mFilamentResumed;
    private volatile boolean mInited = false;
    private float mResScale = 1.0f;

    private static final int DESK_PAUSEDELAY = 5000;
    private static final int AOD2LOCK_PAUSEDELAY = 5 * 1000;
    private static final int WALLPAPER_OFFSET_PAUSEDELAY = 5 * 1000;

    private static final String ACTION_AOD_OFFSET = "action_aod_offset";

    private MiuiWallpaperManager mMiuiWallpaperManager;
    private DisplayManager mDisplayManager;
    private DisplayManager.DisplayListener mDisplayListener;

    int mState = STATE_UNKNOWN;
    private static final int STATE_UNKNOWN = 0;
    private static final int STATE_AOD = 1;
    private static final int STATE_LOCK = 2;
    private static final int STATE_DESK = 3;

    private @interface SuperWallpaperState {}

    private boolean curLandscape = false;

    private boolean mIniting;
    private boolean mIsPreview;
    private int mToLandPositon = -1;
    private int mCurPos;
    private boolean mNeedLandLater;

    private SuperWallpaperEngine mSuperWallpaperEngine;

    private final static String EVENT_SYSRES = "SysRes_";
    private final static String EVENT_RES_SCALE = "ResScale_";

    private final static String EVENT_LAND = "Land_";
    private final static String EVENT_DESK = "Desk";
    private final static String EVENT_LOCK = "Lock";
    private final static String EVENT_MSG_IN = "MsgIn";
    private final static String EVENT_MSG_OUT = "MsgOut";

    private final static String EVENT_AOD = "AOD";
    private final static String EVENT_AOD_OFFSET = "AODOffset_";

    private final static String EVENT_DRAG_ON = "Drag_On";
    private final static String EVENT_DRAG_OFF = "Drag_Off";

    private final static String EVENT_OPEN_FOLDER = "ZoomIn";
    private final static String EVENT_CLOSE_FOLDER = "ZoomOut";

    private final static String EVENT_IS_PREVIEW = "IsPreview_";

    public final static String EVENT_DRAG_ICON = "Drag";

    public final static String EVENT_IS_LANDSCAPE = "IsLandscape_";

    private final static String EVENT_IS_POWER_SAVE_MODE = "IsPowerSaveMode_";

    private static final String EVENT_REFRESH = "Refresh_";
    private final static String EVENT_FORCE_LOCK = "ForceLock";
    private final static String EVENT_FORCE_STATIC_LOCK = "ForceStaticLock";
    protected final static String EVENT_FORCE_DESK = "ForceLand";
    protected final static String EVENT_FORCE_STATIC_DESK = "ForceStaticLand";
    protected final static String EVENT_LOAD_ALL = "LoadAll";

    private static final int MAX_RETRY_COUNT = 3;

    private final static String EVENT_FORCE_AOD = "ForceAOD";
    private final static String EVENT_FORCE_STATIC_AOD = "ForceStaticAOD";
    private final static String EVENT_FORCE_STATIC_AOD_OFFSET = "ForceStaticAODOffset_";

    private final static String EVENT_NIGHT = "Night";
    private final static String EVENT_DAY = "Day";

    private final static String EVENT_DESK_OFFSET = "Offset_";

    private final static String EVENT_BINDCLASS = "BindClass_";
    private final static String EVENT_SCREEN_OFF = "ScreenOff";

    public static final String EVENT_STARTED_GOING_TO_SLEEP = "event_started_going_to_sleep";


    private int mCurrentRetryTimes = 0;
    private int mPreState = STATE_UNKNOWN;
    private int mAodYPos = 0;

    private static final String RECEIVER_ACTION_LOCK_SCREEN_PREVIEW = "miui.miwallpaper.action.LOCK_SCREEN_PREVIEW";
    private static final String RECEIVER_ACTION_AOD_PREVIEW = "miui.miwallpaper.action.AOD_PREVIEW";
    public static final String RECEIVER_ACTION_DESK_PREVIEW = "miui.miwallpaper.action.DESK_PREVIEW";
    public static final String RECEIVER_ACTION_AOD_OFFSET = "miui.miwallpaper.action.ACTION_AOD_OFFSET";

    private static final String EXTRA_POSITION = "position";
    private static final String EXTRA_IS_PREVIEW = "isPreview";

    public static final String ACTION_FORCE_DESK = "action_force_desk";
    public static final String ACTION_RES_SCALE = "action_res_scale";
    public static final String ACTION_LAND = "action_land";
    private static final String ACTION_AOD_POSITION = "com.miui.miwallpaper.aod_init_positon";
    private static final String EXTRA_AOD_POSITION = "aod_position";

    private static final String ACTION_MSG_IN = "action_msg_in";
    private static final String ACTION_MSG_OUT = "acion_msg_out";

    public static final String ACTION_AOD = "action_aod";
    public static final String COMMAND_GOING_TO_SLEEP = "android.wallpaper.goingtosleep";
    public static final String COMMAND_WAKING_UP = "android.wallpaper.wakingup";
    public final static String COMMAND_KEYGUARD_GOING_AWAY = "android.wallpaper.keyguardgoingaway";
    public static final String ACTION_FORCE_AOD = "action_force_aod";

    public static final String ACTION_CHANGE_FOCUS = "action_change_focus";
    private static final String ACTION_OPEN_RECENT = "action_open_recent";
    private static final String ACTION_CLOSE_RECENT = "action_close_recent";

    public static final String ACTION_DESK = "action_desk";
    public static final String ACTION_DESK_PREVIEW = "action_desk_preview";
    public static final String ACTION_FORCE_LOCK = "action_force_lock";
    public static final String ACTION_LOCK = "action_lock";
    public static final String ACTION_DRAG_ON = "action_drag_on";
    public static final String ACTION_DRAG_OFF = "action_drag_off";
    public static final String ACTION_ICON_MOVE = "action_icon_move";

    private static final String ACTION_OPEN_FOLDER = "action_open_folder";
    private static final String ACTION_CLOSE_FOLDER = "action_close_folder";

    public static final String ACTION_LOAD_ALL_LAND = "action_load_all_land";

    private static final String CALLBACK_LANDFINISH = "LandFinish";
    private static final String CALLBACK_LOADALLFINISH = "LoadAllFinish";
    private static final String CALLBACK_INITFINISH = "InitFinish";
    private static final String CALLBACK_AODFINISH = "AODFinish_";

    private final boolean USE_COMMAND_NOTIFICATION = SystemBuildUtils.isAndroidUAtLeast();

    protected abstract FilamentPlayer createPlayer(Context wallpaperContext, SurfaceHolder holder, Context displayContext);

    @Override
    public void onCreate() {
        Log("onCreate");
        super.onCreate();
        mCurrentWallpaper = this;
        mCurrentScreenRect = getScreenRect(mCurrentWallpaper);

        mWallpaperManager = WallpaperManager.getInstance(this);
        WallpaperInfo info = mWallpaperManager.getWallpaperInfo();

        if (info != null) {
            mComponentName = info.getComponent();
        }

        IntentFilter screenStateFilter = new IntentFilter();

        if (!USE_COMMAND_NOTIFICATION) {
            screenStateFilter.addAction(COM_ANDROID_SYSTEMUI_SCREEN_ON);
            screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
            if (isSupportEventStartedGoingToSleep(SuperWallpaper.this)) {
                screenStateFilter.addAction(EVENT_STARTED_GOING_TO_SLEEP);
            } else {
                screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
            }
            screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);
        }
        screenStateFilter.addAction(RECEIVER_ACTION_AOD_PREVIEW);
        screenStateFilter.addAction(RECEIVER_ACTION_LOCK_SCREEN_PREVIEW);
        screenStateFilter.addAction(RECEIVER_ACTION_DESK_PREVIEW);
        screenStateFilter.addAction(RECEIVER_ACTION_LAND_CHANGE);
        if (isSupportAodBroadcastOffset()) {
            screenStateFilter.addAction(RECEIVER_ACTION_AOD_OFFSET);
        }
        registerReceiver(mBroadcastReceiver, screenStateFilter, Context.RECEIVER_EXPORTED);

        mResScale = SuperWallpaperHelper.getResScale(getApplicationContext());
        Log("onCreate resScale = " + mResScale);

        registerDisplayListener();
        S1ThreadHooker.addOnThreadCreateListener(new OnThreadCreateListener() {
            @Override
            public void onThreadCreate(S1Thread thread) {

            }

            @Override
            public void onThreadStart(S1Thread thread) {

            }

            @Override
            public void onThreadUpdate(S1Thread thread) {

            }

            @Override
            public void onThreadSwapBuffers(S1Thread thread) {
                Log("swapbuffers tid: " + thread.getId());
                mCounter++;
                if (mCounter > 5) {
                    S1ThreadHooker.unhookThread();
                }
                mFilamentEngineLoopTids.add((int) thread.getId());
            }

        });

        MiuiWallpaperManager.init(this, new MiuiWallpaperManager.MiuiWallpaperManagerCallback() {
            @Override
            public void onMiuiWallpaperInitialized(MiuiWallpaperManager miuiWallpaperManager) {
                mMiuiWallpaperManager = miuiWallpaperManager;
            }
        });
    }

    private int getRefreshRate() {
        WindowManager manager = (WindowManager) getBaseContext().getSystemService(Context.WINDOW_SERVICE);
        int refreshRate = (int) manager.getDefaultDisplay().getRefreshRate();
        Log("refresh_rate" + refreshRate);
        return refreshRate;
    }

    private int getDensity() {
        WindowManager manager = (WindowManager) getBaseContext().getSystemService(Context.WINDOW_SERVICE);
        android.view.Display display = manager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        mWidth = metrics.widthPixels;
        mHeight = metrics.heightPixels;
        if (mWidth > mHeight) {
            mWidth = mHeight;
            mHeight = metrics.widthPixels;
        }
        return metrics.densityDpi;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mIntent = intent;
        return super.onStartCommand(intent, flags, startId);
    }

    private void initPlayerRes() {
        if (!mIniting) {
            mIniting = true;
            Log("cong init res start " + System.currentTimeMillis());
            mDensityDpi = getDensity();
            sendFilamentMessage(EVENT_SYSRES + mWidth + "_" + mHeight);
            sendFilamentMessage(EVENT_RES_SCALE + mResScale);
            mToLandPositon = SuperWallpaperUtils.getSuperWallpaperHomePosition(getApplicationContext(), getClass().getName());
            Log("wallpaperId = " + getClass().getName() + " position = " + mToLandPositon);
            try {
                ServiceInfo info = getPackageManager().getServiceInfo(
                        new ComponentName(getPackageName(), getClass().getName()), PackageManager.GET_META_DATA);
                int count = 0;
                if (info.metaData != null) {
                    count = info.metaData.getInt("desk_position_count");
                }
                if (count > 0) {
                    int lastPos = count - 1;
                    mToLandPositon = Math.min(mToLandPositon, lastPos);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (mIsPreview) {
                sendFilamentMessage(EVENT_LOAD_ALL);
            }
            changeLandPosition(mToLandPositon);
            Log("cong init res end " + System.currentTimeMillis());
        }
    }

    public class SuperWallpaperEngine extends Engine {

        private WindowManager.LayoutParams mLayoutParams;
        private Context mContext;
        private KeyguardManager mKeyguardManager;
        private float mDeskOffset;

        private String mWallpaperState;
        private static final String STATE_SHOW_LOCK = "show_lock";
        private static final String STATE_SHOW_DESK = "show_desk";
        private static final String STATE_SHOW_AOD = "show_aod";

        @Override
        public void onCreate(SurfaceHolder sh) {
            Log("Engine OnCreate");
            super.onCreate(sh);
            mContext = getApplicationContext();
            mKeyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
            setFixedSize(sh);
            mFilamentPlayer = createPlayer(SuperWallpaper.this, sh, getDisplayContext());
            mIsPreview = isPreview();
            setTouchEventsEnabled(true);
            setOffsetNotificationsEnabled(true);

            if (!mIsPreview) {
                initSuperWallpaperState();
            }

            UIDarkModeHelper.getInstance().addCallback(mUINightModeHelperCallBack, true);
        }

        private void initSuperWallpaperState() {
            String event = null;
            String wallpaperState = null;
            if (DisplayUtils.getDisplayState(mContext) == 2 && AodUtils.isAodOpened(mContext) && AodUtils.isAodUsingSuperWallpaperStyle(mContext)) {
                event = EVENT_FORCE_AOD;
                wallpaperState = STATE_SHOW_AOD;
            } else if (mKeyguardManager.isKeyguardLocked()) {
                event = EVENT_FORCE_LOCK;
                wallpaperState = STATE_SHOW_LOCK;
            } else {
                event = EVENT_FORCE_DESK;
                wallpaperState = STATE_SHOW_DESK;
            }
            sendFilamentMessage(event);

            String finalWallpaperState = wallpaperState;
            mHandler.post(() -> mWallpaperState = finalWallpaperState);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            Log("Engine onSurfaceCreated");
            super.onSurfaceCreated(holder);
            mHolder = holder;
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log("Engine onSurfaceChanged, width: " +  width + ", height: " + height);
            super.onSurfaceChanged(holder, format, width, height);
            mHolder = holder;
            if (mHolder != null) {
                Log("Engine onSurfaceChanged::" + "mHolder.getSurface() =  " +  mHolder.getSurface());
                mFilamentPlayer.displayChanged(0, mHolder);
                sendFilamentMessage(EVENT_REFRESH + getRefreshRate());
            }
        }

        private void GLEngine_setFixedSizeAllowed(Engine GLEngine, boolean isAllowed) {
            try {
                ReflectionHelper.invoke(Engine.class, GLEngine, "setFixedSizeAllowed",
                        new Class[]{ boolean.class }, isAllowed);
            } catch (Exception e) {
                Log.e(TAG, "Invoke | GLEngine_setFixedSizeAllowed() occur EXCEPTION: ", e);
            }
        }

        private void setFixedSize(SurfaceHolder sh) {
            GLEngine_setFixedSizeAllowed(this, true);
            getDensity();
            sh.setFixedSize(mWidth, mHeight);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            Log("Engine onVisibilityChanged, visible: " + visible + " mIsPreview = " + isPreview());
            if (visible) {
                mVisibleSurfaces++;
                mHandler.removeMessages(MSG_FILAMENT_PAUSE);
                if (!isPreview()) {
                    sendInitBlockPause();
                }
                filamentResume();

                Log("Engine onVisibilityChanged, " + "holder != null " + (mHolder != null));
                if (mHolder != null) {
                    Log("Engine onVisibilityChanged" + "," + "mHolder.getSurface() =  " + mHolder.getSurface());
                    mFilamentPlayer.displayChanged(0, mHolder);
                }

                if (!mInited) {
                    initPlayerRes();
                    Log ("Send init time out message...");
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_INIT_TIMEOUT), INIT_TIMEOUT);
                }
            } else {
                mVisibleSurfaces--;
                mVisibleSurfaces = Math.max(mVisibleSurfaces, 0);
                if (mVisibleSurfaces == 0) {
                    mHandler.removeMessages(MSG_FILAMENT_PAUSE);
                    if (mInited) {
                        Message msg = new Message();
                        msg.what = MSG_FILAMENT_PAUSE;
                        msg.arg1 = 1;
                        mHandler.sendMessageDelayed(msg, mIsPreview ? 0 : 2000);
                    }
                }
            }
            Log("Engine onVisibilityChanged, visible2: " + visible + " mIsPreview = " + isPreview() + " " + mVisibleSurfaces);
        }

        public void updateAlphaByWindowParam() {
            try {
                Field field = WallpaperService.Engine.class.getDeclaredField("mLayout");
                field.setAccessible(true);
                mLayoutParams = (WindowManager.LayoutParams) field.get(this);
            } catch (Exception e) {
                Logger.e(TAG, "get WindowManager mLayoutParams fail!");
            }
            if (mLayoutParams != null) {
                Rect current = getScreenRect(mCurrentWallpaper);
                if (mCurrentScreenRect.width() != current.width() || mCurrentScreenRect.height() != current.height()) {
                    mCurrentScreenRect.set(current);
                    if (current.width() < current.height()) {
                        mLayoutParams.alpha = 1;
                    } else if (current.width() > current.height()) {
                        mLayoutParams.alpha = 0;
                    }
                    Logger.d(TAG, "updateAlphaByWindowParam, mLayoutParams.alpha = " + mLayoutParams.alpha);
                }
            }
        }

        @Override
        public void onDestroy() {
            Log("Engine onDestroy");
            super.onDestroy();
        }

        @Override
        public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
            Log("Engine onCommand action " + action + " x: " + x + " y: " + y);
            String event = "";
            if (ACTION_DESK.equals(action)) {
                event = EVENT_DESK;
            } else if (ACTION_FORCE_DESK.equals(action)) {
                event = EVENT_FORCE_DESK;
            } else if (ACTION_DESK_PREVIEW.equals(action)) {
                if (!isPreview()) {
                    Logger.e(TAG, "Engine onCommand ACTION_DESK_PREVIEW not preview");
                    return null;
                }
                event = EVENT_FORCE_DESK;
            } else if (ACTION_LOCK.equals(action)) {
                event = EVENT_LOCK;
            } else if (ACTION_FORCE_LOCK.equals(action)) {
                event = EVENT_FORCE_LOCK;
            } else if (ACTION_AOD.equals(action)) {
                event = EVENT_AOD;
            } else if (ACTION_FORCE_AOD.equals(action)) {
                event = EVENT_FORCE_AOD;
            } else if (ACTION_AOD_OFFSET.equals(action)) {
                onAodOffset(x, y, z);
                return null;
            } else if (ACTION_MSG_IN.equals(action)) {
                event = EVENT_MSG_IN;
            } else if (ACTION_MSG_OUT.equals(action)) {
                event = EVENT_MSG_OUT;
            } else if (ACTION_LAND.equals(action)) {
                mHandler.removeMessages(MSG_FILAMENT_PAUSE);
                if (!isPreview()) {
                    mHandler.sendEmptyMessageDelayed(MSG_FILAMENT_PAUSE, DESK_PAUSEDELAY);
                }
                filamentResume();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int position = 0;
                        if (extras != null) {
                            if (extras.containsKey(EXTRA_POSITION)) {
                                position = extras.getInt(EXTRA_POSITION);
                            }
                        }
                        changeLandPosition(position);
                    }
                }, 100);
                return null;
            } else if (ACTION_RES_SCALE.equals(action)) {
                float resScale = 0;
                if (extras != null) {
                    if (extras.containsKey("scale")) {
                        resScale = extras.getFloat("scale");
                    }
                }
                event = EVENT_RES_SCALE + resScale;
            } else if (ACTION_LOAD_ALL_LAND.equals(action)) {
                event = EVENT_LOAD_ALL;
            } else if (ACTION_CHANGE_FOCUS.equals(action)) {
                windowFocusChanged(extras.getBoolean("focused", false));
            } else if (ACTION_OPEN_FOLDER.equals(action)) {
                if (!supportFolder()) {
                    return null;
                }
                mHandler.removeMessages(MSG_FILAMENT_PAUSE);
                mHandler.sendEmptyMessageDelayed(MSG_FILAMENT_PAUSE, 2000);
                filamentResume();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendFilamentMessage(EVENT_OPEN_FOLDER);
                    }
                }, 100);
                return null;
            } else if (ACTION_CLOSE_FOLDER.equals(action)) {
                if (!supportFolder()) {
                    return null;
                }
                mHandler.removeMessages(MSG_FILAMENT_PAUSE);
                mHandler.sendEmptyMessageDelayed(MSG_FILAMENT_PAUSE, 2000);
                filamentResume();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendFilamentMessage(EVENT_CLOSE_FOLDER);
                    }
                }, 100);
                return null;
            } else if (ACTION_DRAG_ON.endsWith(action)) {
                if (!supportDragIcon()) {
                    return null;
                }
                mHandler.removeMessages(MSG_FILAMENT_PAUSE);
                filamentResume();
                event = EVENT_DRAG_ON;
            } else if (ACTION_DRAG_OFF.endsWith(action)) {
                if (!supportDragIcon()) {
                    return null;
                }
                mHandler.sendEmptyMessageDelayed(MSG_FILAMENT_PAUSE, 2100);
                event = EVENT_DRAG_OFF;
            } else if (ACTION_ICON_MOVE.endsWith(action)) {
                if (!supportDragIcon()) {
                    return null;
                }
                mHandler.removeMessages(MSG_FILAMENT_PAUSE);
                event = EVENT_DRAG_ICON + "_" + x + "_" + y;
            } else if (COMMAND_KEYGUARD_GOING_AWAY.equals(action)) {
                onKeyguardGoingAway();
                return null;
            } else if (COMMAND_GOING_TO_SLEEP.equals(action)) {
                onGoingToSleep();
                return null;
            } else if (COMMAND_WAKING_UP.equals(action)) {
                onWakeUp(getApplicationContext());
                return null;
            }

            Log("Engine onCommand event = " + event);
            if (!TextUtils.isEmpty(event)) {
                sendFilamentMessage(event);
            }
            return null;
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode, long animationDuration) {
            if (USE_COMMAND_NOTIFICATION) {
                return;
            }
            Log("Engine onAmbientModeChanged " + "inAmbientMode = " + inAmbientMode + " aodOpened = " +
                    AodUtils.isAodOpened(getApplicationContext()) + " aodUsingSuperWallpaper = " + AodUtils.isAodUsingSuperWallpaperStyle(getApplicationContext()));
            if (inAmbientMode && AodUtils.isAodOpened(getApplicationContext()) && AodUtils.isAodUsingSuperWallpaperStyle(getApplicationContext())) {
                if (!TextUtils.isEmpty(mStateEvent) && !mStateEvent.startsWith(EVENT_AOD)) {
                    gotoAod(isSupportEventStartedGoingToSleep(getBaseContext()) ? -1 : mAodYPos);
                }
            }
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
            if (isForceNoAnimation()) {
                return;
            }
            setInited();
            Log("Engine onOffsetsChanged super wallpaper-" + "xOffset=" + xOffset + ";yOffset=" + yOffset +
                    ";xOffsetStep=" + xOffsetStep + ";yOffsetStep=" + yOffsetStep + ";xPixelOffset=" + xPixelOffset + ";yPixelOffset=" + yPixelOffset);

            float offset = (int)(xOffset * 1000)/10.0f;
            if(offset != mDeskOffset) {
                mDeskOffset = offset;
                Log("Engine onOffsetsChanged offset" + "=" + offset);
                mHandler.removeMessages(MSG_FILAMENT_PAUSE);
                mHandler.sendEmptyMessageDelayed(MSG_FILAMENT_PAUSE, getWallPaperOffsetDelay());
                filamentResume();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendFilamentMessage(EVENT_DESK_OFFSET + offset);
                    }
                }, 100);
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            Log("Engine onSurfaceDestroyed");
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
            if (isForceNoAnimation()) {
                return;
            }
            Log("Engine onTouchEvent");
        }

        private void onKeyguardGoingAway() {
            if (mIsPreview) {
                return;
            }
            mHandler.removeMessages(MSG_FILAMENT_PAUSE);
            mHandler.sendEmptyMessageDelayed(MSG_FILAMENT_PAUSE, getDeskPauseDelay());
            mHandler.post(() -> {
                filamentResume();
                sendFilamentMessage(EVENT_DESK);
                mWallpaperState = STATE_SHOW_DESK;
            });
        }

        private void onWakeUp(Context context) {
            if (mIsPreview || !USE_COMMAND_NOTIFICATION) {
                return;
            }
            mHandler.removeMessages(MSG_FILAMENT_PAUSE);
            mHandler.sendEmptyMessageDelayed(MSG_FILAMENT_PAUSE, getWallPaperAod2LockPauseDelay());
            mHandler.post(() -> {
                if (STATE_SHOW_DESK.equals(mWallpaperState)) {
                    Logger.i(TAG, "onWakeUp: in unexpected state , ignore state=" + mWallpaperState + " isKeyguardLocked=" + mKeyguardManager.isKeyguardLocked());
                    return;
                }
                boolean isKeyguardLocked = mKeyguardManager.isKeyguardLocked();
                Logger.i(TAG, "onWakeUp: keyguard lock in state=" + isKeyguardLocked);
                if (!isKeyguardLocked) {
                    onKeyguardGoingAway();
                    return;
                }
                filamentResume();
                boolean isMiuiSuperWallpaper = mMiuiWallpaperManager != null ? "super_wallpaper".equals(mMiuiWallpaperManager.getMiuiWallpaperType(2)) : WallpaperAuthorityUtils.isThemeLockLiveWallpaper(context);
                boolean shouldForce = (AodUtils.isAodOpened(context) && !AodUtils.isAodUsingSuperWallpaperStyle(context)) || (!AodUtils.isAodOpened(context) || (!isMiuiSuperWallpaper)) ;
                if (shouldForce) {
                    sendFilamentMessage(EVENT_FORCE_LOCK);
                } else {
                    sendFilamentMessage(EVENT_LOCK);
                }
                mWallpaperState = STATE_SHOW_LOCK;
            });
        }

        private void onGoingToSleep() {
            if (mIsPreview) {
                return;
            }

            if ((AodUtils.isAodOpened(getBaseContext()) && AodUtils.isAodUsingSuperWallpaperStyle(getBaseContext()))) {
                int position = isSupportEventStartedGoingToSleep(mContext) ? -1 : mAodYPos;
                goToAodState(position);
                mWallpaperState = STATE_SHOW_AOD;
            } else {
                mHandler.removeMessages(MSG_FILAMENT_PAUSE);
                mHandler.sendEmptyMessageDelayed(MSG_FILAMENT_PAUSE, 300);
                filamentResume();
                mHandler.post(() -> {
                    sendFilamentMessage(EVENT_FORCE_LOCK);
                    mWallpaperState = STATE_SHOW_LOCK;
                });
            }
        }

        private void goToAodState(int resetAodYPos) {
            Logger.i(TAG, "goToAodState resetAodYPos=" + resetAodYPos);
            mHandler.removeMessages(MSG_FILAMENT_PAUSE);
            mHandler.sendEmptyMessageDelayed(MSG_FILAMENT_PAUSE, 2000);
            filamentResume();
            if (resetAodYPos == -1) {
                mAodYPos = AodUtils.getNextUnityAodYPos(mAodYPos);
            } else {
                mAodYPos = resetAodYPos;
            }
            sendFilamentMessage(EVENT_AOD + "_" + mAodYPos);
            sendAodYInitPosBroadcast();
            mWallpaperState = STATE_SHOW_AOD;
        }
    }

    protected abstract SuperWallpaperEngine getSuperWallpaperEngine();

    private void windowFocusChanged(boolean hasFocus) { }

    private static Rect getScreenRect(Context context) {
        WindowManager wm = context.getSystemService(WindowManager.class);
        return wm.getMaximumWindowMetrics().getBounds();
    }

    @Override
    public void onDestroy() {
        Log("onDestroy");
        unregisterReceiver(mBroadcastReceiver);
        if (mDisplayManager != null) {
            mDisplayManager.unregisterDisplayListener(mDisplayListener);
        }
        UIDarkModeHelper.getInstance().removeCallback(mUINightModeHelperCallBack);
        mHandler.removeCallbacksAndMessages(null);
        if (mFilamentPlayer != null) {
            mFilamentPlayer.quit();
        }
        super.onDestroy();
    }

    @Override
    public Engine onCreateEngine() {
        Logger.d(TAG, "onCreateEngine");
        mSuperWallpaperEngine = getSuperWallpaperEngine();
        return mSuperWallpaperEngine;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mFilamentPlayer != null) {
            mFilamentPlayer.lowMemory();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        prevLandscape = curLandscape;
        curLandscape = newConfig.orientation ==  Configuration.ORIENTATION_LANDSCAPE;
        KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        if (mFilamentPlayer != null && keyguardManager != null) {
            if (keyguardManager.isKeyguardLocked()) {
                sendFilamentMessage(EVENT_IS_LANDSCAPE + prevLandscape);
            } else {
                sendFilamentMessage(EVENT_IS_LANDSCAPE + curLandscape);
            }
        }
        if (mSuperWallpaperEngine != null) {
            mSuperWallpaperEngine.updateAlphaByWindowParam();
        }
    }

    public void Log(String msg) {
        Logger.d(TAG, msg);
    }

    protected boolean isLockAndDeskSame() {
        // return true if lock and desk share same property
        return false;
    }

    protected boolean isForceNoAnimation() {
        return false;
    }

    protected void sendFilamentMessage(String event) {
        assignSuperWallpaperState(event);
        mStateEvent = event;
        if (isForceNoAnimation()) {
            if (isAodEvent(event)) {
                event = handleAodEvent(event);
                if (TextUtils.isEmpty(event)) return;
            } else if (isLockEvent(event)) {
                event = handleLockEvent();
                if (TextUtils.isEmpty(event)) return;
            } else if (isDeskEvent(event)) {
                event = handleDeskEvent();
                if (TextUtils.isEmpty(event)) return;
            } else if (isLandEvent(event)) {
                event = handleLandEvent(event);
                if (TextUtils.isEmpty(event)) return;
            } else if (isAodSuffixEvent(event)) {
                event = handleAodSuffixEvent(event);
                if (TextUtils.isEmpty(event)) return;
            } else if (isAodOffsetEvent(event)) {
                event = handleAodOffsetEvent(event);
                if (TextUtils.isEmpty(event)) return;
            } else {
                return;
            }
            mStateEvent = event;
        }
        if (mFilamentPlayer != null) {
            Log ("sendFilamentMessage "+ "real " + event + " time: " + System.currentTimeMillis());

            mFilamentPlayer.sendMessage(EVENT_IS_PREVIEW + mIsPreview);
            mFilamentPlayer.sendMessage(EVENT_IS_POWER_SAVE_MODE + isForceNoAnimation());
            mFilamentPlayer.sendMessage(event);

            applyLandPositionIfNeeded(event);

        } else {
            Logger.d(TAG,"mFilamentPlayer is null !");
        }
    }

    private boolean isAodEvent(String event) {
        return TextUtils.equals(event, EVENT_AOD) || TextUtils.equals(event, EVENT_FORCE_AOD);
    }

    private boolean isLockEvent(String event) {
        return TextUtils.equals(event, EVENT_LOCK) || TextUtils.equals(event, EVENT_FORCE_LOCK);
    }

    private boolean isDeskEvent(String event) {
        return TextUtils.equals(event, EVENT_DESK) || TextUtils.equals(event, EVENT_FORCE_DESK);
    }

    private boolean isLandEvent(String event) {
        return !TextUtils.isEmpty(event) && event.startsWith(EVENT_LAND);
    }

    private boolean isAodSuffixEvent(String event) {
        return !TextUtils.isEmpty(event) && event.startsWith(EVENT_AOD+"_");
    }

    private boolean isAodOffsetEvent(String event) {
        return !TextUtils.isEmpty(event) && event.startsWith(EVENT_AOD_OFFSET);
    }

    private String handleAodEvent(String event) {
        return EVENT_FORCE_STATIC_AOD;
    }

    private String handleLockEvent() {
        return EVENT_FORCE_STATIC_LOCK;
    }

    private String handleDeskEvent() {
        if (isLockAndDeskSame() && mPreState == STATE_LOCK) { // desk and lock is same, don't need to trigger animation
            return null;
        }
        return isLockAndDeskSame() ? EVENT_FORCE_STATIC_LOCK : EVENT_FORCE_STATIC_DESK;
    }

    private String handleLandEvent(String event) {
        if (isLockAndDeskSame() && mPreState == STATE_LOCK) { // land and lock is same, don't need to trigger animation
            return null;
        }
        return isLockAndDeskSame() ? EVENT_FORCE_STATIC_LOCK : event.replace(EVENT_LAND, EVENT_FORCE_STATIC_DESK + "_");
    }

    private String handleAodSuffixEvent(String event) {
        return event.replace(EVENT_AOD, EVENT_FORCE_STATIC_AOD);
    }

    private String handleAodOffsetEvent(String event) {
        return event.replace(EVENT_AOD_OFFSET, EVENT_FORCE_STATIC_AOD_OFFSET);
    }

    private void changeLandPosition(int position) {
        mToLandPositon = position;
        sendFilamentMessage(EVENT_LAND + position);
    }

    private void applyLandPositionIfNeeded(String event) {
        if (EVENT_DESK.equals(event) && mToLandPositon != mCurPos) {
            mNeedLandLater = true;
        }
    }

    private void filamentResume() {
        if (mFilamentResumed) {
            return;
        }
        mFilamentResumed = true;
        Log("filamentResume");
        mFilamentPlayer.resume();
    }

    private void filamentPause() {
        if (mFilamentResumed && mInited) {
            mFilamentResumed = false;
            Log("filamentPause");
            mFilamentPlayer.pause();
        }
    }

    private void setInited() {
        sReentrantLock.lock();
        try {
            mInited = true;
            sCondition.signalAll();
        } finally {
            sReentrantLock.unlock();
        }
    }

    private void sendInitBlockPause() {
        if (mInited) {
            mHandler.sendEmptyMessageDelayed(MSG_FILAMENT_PAUSE, DESK_PAUSEDELAY);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sReentrantLock.lock();
                    try {
                        while (!mInited) {
                            try {
                                sCondition.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } finally {
                        sReentrantLock.unlock();
                    }
                    mHandler.sendEmptyMessageDelayed(MSG_FILAMENT_PAUSE, DESK_PAUSEDELAY);
                }
            }).start();
        }
    }

    private void assignSuperWallpaperState (String event) {
        mPreState = mState;
        if (handlePrefixEvents(event)) {
            return;
        }
        handleExactMatchEvents(event);
    }

    private boolean handlePrefixEvents(String event) {
        if (TextUtils.isEmpty(event)) {
            return false;
        }
        if (event.startsWith(EVENT_LAND)) {
            mState = STATE_DESK;
            return true;
        } else if (event.startsWith(EVENT_AOD + "_")) {
            mState = STATE_AOD;
            return true;
        }
        return false;
    }

    private void handleExactMatchEvents(String event) {
        if (TextUtils.isEmpty(event)) {
            return;
        }

        switch (event) {
            case EVENT_DESK:
            case EVENT_FORCE_DESK:
                mState = STATE_DESK;
                break;
            case EVENT_LOCK:
            case EVENT_FORCE_LOCK:
                mState = STATE_LOCK;
                break;
            case EVENT_AOD:
            case EVENT_FORCE_AOD:
                mState = STATE_AOD;
                break;
        }
    }

    private void sendAodYInitPosBroadcast() {
        int aodOffset = AodUtils.getNextAodYPos(getBaseContext(), mAodYPos);
        Intent positionIntent = new Intent(ACTION_AOD_POSITION);
        positionIntent.putExtra(EXTRA_AOD_POSITION, aodOffset);
        try {
            if (SystemBuildUtils.isAndroidUAtLeast()) {
                BroadcastOptions broadcastOptions = BroadcastOptions.makeBasic();
                BroadcastOptions.class.getMethod("setInteractive", boolean.class).invoke(broadcastOptions, true);
                sendBroadcast(positionIntent, null, broadcastOptions.toBundle());
            } else {
                sendBroadcast(positionIntent);
            }
            boolean successful = SuperWallpaperUtils.setSuperWallpaperPosition(getBaseContext(), aodOffset);
            Logger.d("cong", " calculate pos " + mAodYPos + " : " + aodOffset + " setting result=" + successful);
        } catch (Exception e) {
            Logger.e("cong", " send Aod Y InitPos Broadcast failed" + e);
        }
    }

    private void registerDisplayListener() {
        try {
            mDisplayManager = (DisplayManager) ReflectionHelper.newInstance(
                    DisplayManager.class,
                    new Class[]{ Context.class },
                    getBaseContext());
            mDisplayListener = new android.hardware.display.DisplayManager.DisplayListener() {
                @Override
                public void onDisplayAdded(int displayId) {

                }
                @Override
                public void onDisplayRemoved(int displayId) {

                }
                @Override
                public void onDisplayChanged(int displayId) {
                    int refeshRate = getRefreshRate();
                    if (mRefreshRate != refeshRate) {
                        mRefreshRate = refeshRate;
                        sendFilamentMessage(EVENT_REFRESH + mRefreshRate);
                    }
                    int density = getDensity();
                    if (mDensityDpi != density) {
                        mDensityDpi = density;
                        sendFilamentMessage(EVENT_SYSRES + mWidth + "_" + mHeight);
                        sendFilamentMessage(EVENT_RES_SCALE + mResScale);
                    }
                }
            };
            mDisplayManager.registerDisplayListener(mDisplayListener, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void gotoAod(int resetAodYPos) {
        if (USE_COMMAND_NOTIFICATION) {
            return;
        }
        mHandler.removeMessages(MSG_FILAMENT_PAUSE);
        mHandler.sendEmptyMessageDelayed(MSG_FILAMENT_PAUSE, 2000);
        filamentResume();
        if (resetAodYPos == -1) {
            mAodYPos = AodUtils.getNextUnityAodYPos(mAodYPos);
        } else {
            mAodYPos = resetAodYPos;
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendFilamentMessage(EVENT_AOD + "_" + mAodYPos);
                sendAodYInitPosBroadcast();
            }
        }, 100);
    }

    private boolean supportDragIcon() {
        return (mAnimSupportFlag & FLAG_SUPPORT_DARGICON_ANIM) == FLAG_SUPPORT_DARGICON_ANIM;
    }

    private boolean supportFolder() {
        return (mAnimSupportFlag & FLAG_SUPPORT_FOLDER_ANIM) == FLAG_SUPPORT_FOLDER_ANIM;
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log("received broadcast " + action);
            if (COM_ANDROID_SYSTEMUI_SCREEN_ON.equals(action)) {
                mIsMiSystemUiScreenOnUsing = true;
                screenOn(context, intent, action);
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                if (mIsMiSystemUiScreenOnUsing) return;
                screenOn(context, intent, action);
            } else if (EVENT_STARTED_GOING_TO_SLEEP.equals(action)) {
                screenOff();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                if (!isSupportEventStartedGoingToSleep(context)) {
                    screenOff();
                }
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                if (EVENT_DESK.equals(mStateEvent)) {
                    return;
                }
                if (mIsPreview) {
                    return;
                }
                mHadUnLocked = true;
                mHandler.removeMessages(MSG_FILAMENT_PAUSE);
                mHandler.sendEmptyMessageDelayed(MSG_FILAMENT_PAUSE, getDeskPauseDelay());
                filamentResume();
                mHandler.postDelayed(() -> {
                        int displayState = DisplayUtils.getDisplayState(context);
                        if (displayState != 4) {
                            Log ("current state is not desk, discard to desk message");
                            return;
                        }

                        Log("renderThreadID--unlock");
                        sendFilamentMessage(EVENT_DESK);
                    }, 100);
            } else if (RECEIVER_ACTION_AOD_PREVIEW.equals(action)) {
                if (mIsPreview) return;
                final boolean isAod = intent.getBooleanExtra(EXTRA_IS_PREVIEW, false /* defaultValue */);
                mHandler.removeMessages(MSG_FILAMENT_PAUSE);
                filamentResume();
                mHandler.postDelayed(() -> {
                    sendFilamentMessage(isAod ? EVENT_FORCE_AOD : EVENT_FORCE_DESK);
                }, 100);
            } else if (RECEIVER_ACTION_LOCK_SCREEN_PREVIEW.equals(action)) {
                if (mIsPreview) return;
                final boolean isAod = intent.getBooleanExtra(EXTRA_IS_PREVIEW, false /* defaultValue */);
                if (!isAod && mScreenOff) {
                    mScreenOff = false;
                    return;
                }
                mHandler.removeMessages(MSG_FILAMENT_PAUSE);
                filamentResume();
                mHandler.postDelayed(() -> {
                    sendFilamentMessage(isAod ? EVENT_FORCE_LOCK : EVENT_FORCE_DESK);
                }, 100);
            } else if (RECEIVER_ACTION_DESK_PREVIEW.equals(action)) {
                if (mIsPreview) return;
                final boolean isDesk = intent.getBooleanExtra(EXTRA_IS_PREVIEW, false);
                mHandler.removeMessages(MSG_FILAMENT_PAUSE);
                filamentResume();
                mHandler.postDelayed(() -> {
                    sendFilamentMessage(isDesk ? EVENT_DESK : EVENT_FORCE_DESK);
                }, 100);
            } else if (RECEIVER_ACTION_LAND_CHANGE.equals(action)) {
                if (mIsPreview) {
                    setInited();
                    return;
                }
                final int position = intent.getIntExtra(EXTRA_POSITION, 0);
                mHandler.removeMessages(MSG_FILAMENT_PAUSE);
                filamentResume();
                mHandler.postDelayed(() -> changeLandPosition(position), 100);
            } else if (RECEIVER_ACTION_AOD_OFFSET.equals(action)) {
                if (mIsPreview || !AodUtils.isAodOpened(getApplicationContext())) {
                    return;
                }
                int[] aodOffset = intent.getIntArrayExtra(ACTION_AOD_OFFSET);
                if (aodOffset != null && aodOffset.length >= 3) {
                    int x = aodOffset[0];
                    int y = aodOffset[1];
                    int z = aodOffset[2];
                    Log("onReceive: "+ ACTION_AOD_OFFSET + " x=" + x + " y=" + y);
                    onAodOffset(x, y, z);
                } else {
                    Log.e(TAG, "onReceive: param illegal");
                }
            }
        }
    };

    public void screenOff() {
        if (USE_COMMAND_NOTIFICATION) {
            return;
        }
        if (mIsPreview) {
            return;
        }
        mScreenOn = false;
        mHadUnLocked = false;

        boolean isAodOpen = AodUtils.isAodOpened(getBaseContext()) && AodUtils.isAodUsingSuperWallpaperStyle(getBaseContext());
        if (isAodOpen) {
            if (!TextUtils.isEmpty(mStateEvent) && !mStateEvent.startsWith(EVENT_AOD)) {
                mScreenOff = true;
                int position = isSupportEventStartedGoingToSleep(SuperWallpaper.this) ? -1 : mAodYPos;
                gotoAod(position);
            }
            return;
        }

        mHandler.removeMessages(MSG_FILAMENT_PAUSE);
        mHandler.sendEmptyMessageDelayed(MSG_FILAMENT_PAUSE, 300);
        filamentResume();
        mHandler.post(() -> {
            if (mScreenOn) {
                return;
            }
            SuperWallpaper.this.sendFilamentMessage(EVENT_FORCE_LOCK);
        });
    }

    private boolean mScreenOn;
    private void screenOn(Context context, Intent intent, String action) {
        if (USE_COMMAND_NOTIFICATION) {
            return;
        }
        if (mIsPreview || mScreenOn) {
            return;
        }
        mScreenOn = true;

        String wakeupWay = intent.getStringExtra("wakeupWay");
        String wakeupReason = intent.getStringExtra("wakeupReason");
        boolean isAodToDeskOff = "screen_on_by_notification".equals(wakeupReason) || "com.android.systemui:NOTIFICATION".equals(wakeupReason);
        Logger.i(TAG, "received ACTION_SCREEN_ON wakeupWay = " + wakeupWay);

        if (mHadUnLocked) {
            Logger.i(TAG, "received ACTION_SCREEN_ON but had unlocked");
            return;
        }
        handleScreenOnDelayedActions();
        filamentResume();
        boolean forceLock = shouldForceLock(context, "fp".equals(wakeupWay));
        scheduleForceLockMessage(context, forceLock, wakeupReason, wakeupWay, isAodToDeskOff);
    }

    private void handleScreenOnDelayedActions() {
        mHandler.removeMessages(MSG_FILAMENT_PAUSE);
        mHandler.sendEmptyMessageDelayed(MSG_FILAMENT_PAUSE, getWallPaperAod2LockPauseDelay());
    }

    private boolean shouldForceLock(Context context, boolean isFingerprint) {
        boolean isMiuiSuperWallpaper = mMiuiWallpaperManager != null ? "super_wallpaper".equals(mMiuiWallpaperManager.getMiuiWallpaperType(2)) : WallpaperAuthorityUtils.isThemeLockLiveWallpaper(context);
        boolean isForceLock = (AodUtils.isAodOpened(context) && !AodUtils.isAodUsingSuperWallpaperStyle(context) || (!AodUtils.isAodOpened(context) || (!isMiuiSuperWallpaper && !isFingerprint)));
        return isForceLock;
    }

    private void scheduleForceLockMessage(Context context, boolean forceLock, String wakeupReason, String wakeupWay, boolean isAodToDeskOff) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (context == null || !mScreenOn || mHadUnLocked || ("android.policy:FINGERPRINT".equals(wakeupReason) && "fp".equals(wakeupWay))) {
                    Log("discard screen_on message");
                    return;
                }
                int currentState = DisplayUtils.getDisplayState(context);
                if (currentState != 3) {
                    Log("current state is on desk, discard screen_on, currentState=" + currentState);
                    return;
                }
                Log("send screen_on message to filament");
                if (forceLock || isAodToDeskOff) {
                    sendFilamentMessage(EVENT_FORCE_LOCK);
                } else {
                    if (!"fp".equals(wakeupWay)) {
                        sendFilamentMessage(EVENT_LOCK);
                    } else {
                        sendFilamentMessage(EVENT_LOCK);
                    }
                }
            }
        }, 100);
    }

    private void onAodOffset(int x, int y, int z) {
        if (!mHandler.hasMessages(MSG_FILAMENT_PAUSE)) {
            mHandler.removeMessages(MSG_FILAMENT_PAUSE);
            mHandler.sendEmptyMessageDelayed(MSG_FILAMENT_PAUSE, 1000);
        }
        filamentResume();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int displayState = DisplayUtils.getDisplayState(getApplicationContext());
                if (2 == displayState) {
                    sendFilamentMessage(EVENT_AOD_OFFSET + x + "_" + y);
                }
            }
        }, 100);
    }

    protected int getDeskPauseDelay() {
        return DESK_PAUSEDELAY;
    }

    protected int getWallPaperAod2LockPauseDelay() {
        return AOD2LOCK_PAUSEDELAY;
    }

    protected int getWallPaperOffsetDelay() {
        return WALLPAPER_OFFSET_PAUSEDELAY;
    }

    private boolean mIsMiSystemUiScreenOnUsing;

    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_FILAMENT_PAUSE:
                    Log("MSG_Filament_PAUSE");
                    filamentPause();
                    break;
                case MSG_VISIBILITY_CHANGE_FALSE:
                    Log("MSG_VISIBILITY_CHANGE_FALSE");
                    filamentPause();
                    break;
                case MSG_INIT_TIMEOUT:
                    Log("Super wallpaper init timeout");
                    break;
            }
            return false;
        }
    });

    UIDarkModeHelper.CallBack mUINightModeHelperCallBack = new UIDarkModeHelper.CallBack() {
        @Override
        public void onDarkModeChanged(final boolean darkMode) {
            Log("dark mode changed isDark = " + darkMode +  " isPreview = " + mIsPreview);
            if (!mIsPreview) {
                mHandler.removeMessages(MSG_FILAMENT_PAUSE);
                mHandler.sendEmptyMessageDelayed(MSG_FILAMENT_PAUSE, DESK_PAUSEDELAY);
            }

            filamentResume();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendFilamentMessage(darkMode ? EVENT_NIGHT : EVENT_DAY);
                }
            }, 100);
        }
    };

    private Runnable mInitRunnable = new Runnable() {
        @Override
        public void run() {
            initPlayerRes();
        }
    };

    private boolean isSupportEventStartedGoingToSleep(Context context) {
        if (context == null) {
            return false;
        }
        return PackageUtils.getVersionCode(context, "com.miui.miwallpaper") >= 206000420L;
    }

    private boolean isSupportAodBroadcastOffset() {
        return Build.VERSION.SDK_INT >= 33;
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(fd, writer, args);
        writer.print("USE_COMMAND_NOTIFICATION="); writer.println(USE_COMMAND_NOTIFICATION);
    }
}
