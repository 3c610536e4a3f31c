/*
 * Registers this device with a platform server, waits for approval, then lists server-approved
 * licences and installs each one's APK. At launch openFlow calls fetchMine, which posts a signed
 * request and caches the device state and licence list. route then picks the register, verify,
 * waiting, rejected or main screen. Every platform call goes through signedPost and envelope,
 * which sign a canonical string with a Keystore EC key, and all HTTPS connections share one socket
 * factory. Downloads stream into a PackageInstaller session whose result comes back as a broadcast
 * to onInstallStatus. Background threads share volatile fields with the UI thread, and pollGen
 * lets route and onPause stop a stale status poll.
 */
package com.obmerex.installer;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.InputType;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One Activity builds every screen in code with no layout resources, calling setContentView on
 * each screen change. It keeps no back stack of its own, so route decides what is shown.
 */
public class MainActivity extends Activity {

    /* ================== 隨時可改的常數 ================== */
    static final String SERVER = "https://api.clone-installer.example"; // 平台
    /** 伺服器 TLS 憑證公鑰 pin（SPKI sha256 base64）：系統 CA 驗證失敗時的退路。 */
    static final String PIN = "wpFWxaOVWVWHtDR9Tt4YGpAZdbXIsKTGNiPWc5BeOxs=";
    /* ======================================================= */

    SharedPreferences prefs;
    /**
     * Column of licence rows, created only in showMain; until then it is null, which is why every
     * renderList caller outside showMain checks it first.
     */
    LinearLayout listCol;
    /**
     * Progress dialog and its views are built lazily by progShow and set back to null by progHide.
     * Progress posts that arrive after a hide find null fields and do nothing.
     */
    private AlertDialog progDlg; private ProgressBar progBar; private TextView progTxt, progPct;
    /**
     * Kept so onDestroy can unregister the same instance that onCreate registered.
     */
    private BroadcastReceiver installRx;
    /**
     * Action for the PendingIntents that install and installSelf hand to PackageInstaller.commit;
     * setPackage on those intents sends the result only to this app.
     */
    static final String ACTION_INSTALL = "com.obmerex.installer.INSTALL_STATUS";
    private volatile boolean cancelInstall = false;  // 進度對話框被取消 → true：中斷 download + 放掉 session
    private volatile String currentBaseVer = "";    // /mine 帶回的平台 base 版本(fetchMine 更新;用來判斷「需更新」)
    private volatile JSONObject lastDevice = null;      // 最近一次 /mine 帶回的 device 狀態(供各畫面顯示理由/預填)
    private volatile String currentStatus = "";         // 目前停在哪個狀態畫面(供狀態輪詢比對)
    /**
     * Read by startStatusPoll's thread against the value it captured; when route or onPause bumps
     * it, that loop exits at its next check.
     */
    private volatile int pollGen = 0;                   // 狀態輪詢版本：route/onPause 會 ++ 以作廢舊輪詢
    /**
     * Set by startBuildPolling and cleared when its thread ends, so only one build poller runs at
     * a time.
     */
    private volatile boolean polling = false;           // 建置中輪詢：防重疊多啟動

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (getActionBar() != null) getActionBar().hide();
        // The "acts" preferences file holds key "list": a JSON array of licence objects mirrored
        // from the last successful fetchMine.
        prefs = getSharedPreferences("acts", MODE_PRIVATE);
        // 安裝結果：0=成功(關閉進度→重整);-1=要使用者確認(彈系統安裝頁);其餘=失敗
        installRx = new BroadcastReceiver(){ public void onReceive(Context c,Intent i){ onInstallStatus(i); } };
        IntentFilter f = new IntentFilter(ACTION_INSTALL);
        // API 33 and later require an export flag for runtime-registered receivers.
        // RECEIVER_NOT_EXPORTED limits install-status delivery to this app's own PendingIntents.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) registerReceiver(installRx,f,Context.RECEIVER_NOT_EXPORTED); else registerReceiver(installRx,f);
        // Nothing is fetched yet; the splash schedules openFlow, which decides the first real
        // screen.
        showSplash();
    }
    /**
     * Unregistering is wrapped so a receiver that is already gone cannot throw during teardown.
     */
    @Override protected void onDestroy(){ super.onDestroy(); if(installRx!=null){ try{unregisterReceiver(installRx);}catch(Throwable ignore){} } }
    /**
     * On first launch currentStatus is still "" here, so neither branch runs and the splash's
     * delayed openFlow drives startup.
     */
    @Override protected void onResume() {
        super.onResume();
        // 回到前景：主畫面重畫清單；等待類畫面(審核中/停權/未知狀態)重新查狀態,route 再起輪詢
        if ("approved".equals(currentStatus)) { if (listCol != null) renderList(); }
        else if (!currentStatus.isEmpty() && !"pending_email".equals(currentStatus) && !"rejected".equals(currentStatus)) openFlow();
    }
    /** 離開前景:停掉狀態輪詢(onResume 重查後由 route 再起) */
    @Override protected void onPause(){ super.onPause(); pollGen++; }

    /** 安裝結果回呼：0=安裝完成;-1=系統要你確認(彈出安裝頁)；其餘=失敗 */
    private void onInstallStatus(Intent i) {
        // -999 is a local sentinel for a broadcast with no status extra. It still closes the
        // progress dialog but suppresses the failure toast below.
        final int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
        // The system wants confirmation: start its embedded install screen and return without
        // hiding progress. A later broadcast from the same session carries the final result.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent ui = i.getParcelableExtra(Intent.EXTRA_INTENT);   // 系統確認頁
            // NEW_TASK is added because the intent comes from a broadcast extra.
            if (ui != null) { ui.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(ui); }
            return;
        }
        progHide();
        // On success, refreshAll refetches the whole state from the server rather than only
        // redrawing the cached list.
        if (status == PackageInstaller.STATUS_SUCCESS) { toast("安裝完成!"); refreshAll(); }
        else {
            if (status != -999) toast("安裝未完成:" + i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
            // Failures and aborts redraw from cache, so the row's buttons again follow whether the
            // package is actually present.
            runOnUiThread(() -> { if (listCol != null) renderList(); });
        }
    }

    /** Android 8.0+：App 要有「安裝未知應用程式」權限才能安裝。沒有就引導使用者到設定頁開啟。 */
    private void ensureInstallPermission() {
        // The per-app "install unknown apps" grant only exists from API 26, so older devices skip
        // the check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // Returns silently once the permission is granted, so the dialog appears only while it is
        // missing. It is shown each time showMain runs.
        if (getPackageManager().canRequestPackageInstalls()) return;
        new AlertDialog.Builder(this).setTitle("允許安裝應用程式")
            .setMessage("majichat 需要「安裝未知應用程式」權限才能安裝 LINE。請開啟後返回,之後就不會再詢問。")
            .setCancelable(false)
            .setPositiveButton("前往設定",(d,x)->{
                // Tries the settings page scoped to this package first; if that intent cannot be
                // started, it falls back to the generic page, and a second failure is ignored.
                try{ startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:"+getPackageName()))); }
                catch(Throwable t){ try{ startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)); }catch(Throwable ig){} }
            })
            .setNegativeButton("稍後",null).show();
    }

    // ---------- 簡約版型(深色底 / 圓角卡片) ----------
    // 主色與狀態色改這裡就影響整個 App。
    static final int BG = 0xFF0F1115, SURFACE = 0xFF161920, SURFACE2 = 0xFF1C2029,
            BORDER = 0x18FFFFFF, FG = 0xFFE7EAF0, FG2 = 0xFFAEB4C0, FG3 = 0xFF7D8495,
            ACCENT = 0xFF2FD27A /*重點色*/, ACCENT_INK = 0xFF0B1F14, DANGER = 0xFFF0607A, PENDING = 0xFFE0A33A, INPUT = 0xFF12151B;

    /** 依 dp 轉 px */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }
    /** 取系統狀態列高度，讓自訂 topbar 不被時間/通知列蓋住 */
    private int statusBarH() { int id=getResources().getIdentifier("status_bar_height","dimen","android"); return id>0?getResources().getDimensionPixelSize(id):dp(24); }
    /** 純色圓角 background(圓角為 px) */
    private GradientDrawable round(int fill, int radius) {
        // The radius is in pixels, so callers pass dp(...) values.
        GradientDrawable g = new GradientDrawable(); g.setColor(fill); g.setCornerRadius(radius); return g;
    }
    /** 帶描邊的圓角 background */
    private GradientDrawable roundBorder(int fill, int stroke, int radius) {
        // The stroke is always 1 dp wide.
        GradientDrawable g = round(fill, radius); g.setStroke(dp(1), stroke); return g;
    }

    // ---------- 入口 ----------
    private void showSplash() {
        // The splash hides the status bar. showMain and screenScaffold clear these flags again
        // when they switch screens.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
        FrameLayout f = new FrameLayout(this); f.setBackgroundColor(BG);
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(android.view.Gravity.CENTER);
        TextView logo = new TextView(this); logo.setText("m");
        logo.setTextColor(ACCENT_INK); logo.setTypeface(android.graphics.Typeface.create(android.graphics.Typeface.SANS_SERIF,
                android.graphics.Typeface.BOLD)); logo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48);
        logo.setGravity(android.view.Gravity.CENTER); logo.setIncludeFontPadding(false);
        logo.setBackground(round(ACCENT, dp(22))); logo.setLayoutParams(new LinearLayout.LayoutParams(dp(88), dp(88)));
        TextView name = new TextView(this); name.setText("majichat");
        name.setTextColor(FG); name.setTypeface(null, android.graphics.Typeface.BOLD);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22); name.setGravity(android.view.Gravity.CENTER);
        name.setPadding(0, dp(18), 0, 0);
        c.addView(logo); c.addView(name);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.gravity = android.view.Gravity.CENTER; f.addView(c, lp);
        setContentView(f);
        // After 900 ms openFlow starts; it fetches in the background, so the splash stays visible
        // until the server answers or fails.
        new Handler(Looper.getMainLooper()).postDelayed(this::openFlow, 900);
    }

    // ---------- 主畫面:自訂 topbar + ＋FAB ----------
    private void showMain() {
        // Undoes the splash's fullscreen flag and UI flags so the normal status bar returns.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(0);
        // Runs on every entry to the main screen, which includes each route to "approved". It
        // prompts only when the server's version code is higher.
        checkInstallerUpdate();   // 進主畫面順道查更新(背景;有新版才問)

        // topbar:標題 + ⟳ 重新整理
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL);
        // Top padding adds the status-bar height on top of 16 dp to keep the title below system
        // icons.
        top.setPadding(dp(20), statusBarH() + dp(16), dp(20), dp(12));
        TextView title = new TextView(this); title.setText("我的 LINE 多開");
        title.setTextColor(FG); title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        top.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button refresh = new Button(this); refresh.setText("⟳ 重新整理"); refresh.setAllCaps(false);
        refresh.setTextColor(FG2); refresh.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        refresh.setBackground(roundBorder(SURFACE2, BORDER, dp(8))); refresh.setStateListAnimator(null);
        refresh.setPadding(dp(14), dp(7), dp(14), dp(7));
        // refreshAll re-runs the full openFlow, so a status change on the server can move the user
        // off this screen.
        refresh.setOnClickListener(v -> { toast("重新整理中…"); refreshAll(); }); // 重新連線 + 再拉一次狀態
        top.addView(refresh);

        // 清單
        ScrollView sv = new ScrollView(this);
        listCol = new LinearLayout(this); listCol.setOrientation(LinearLayout.VERTICAL);
        // The 96 dp bottom padding lets the last row scroll above the 56 dp button, which sits 26
        // dp above the bottom edge (82 dp in all).
        listCol.setPadding(dp(16), dp(6), dp(16), dp(96));
        sv.addView(listCol);

        // 自訂 topbar + 清單(不掛 actionbar)
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(BG);
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 makes the scroll view take all space under the top bar.
        body.addView(top); body.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        root.addView(body, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // ＋ 懸浮鈕 → 填表申請
        Button fab = new Button(this); fab.setText("＋");
        fab.setTextColor(ACCENT_INK); fab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        fab.setBackground(round(ACCENT, dp(28))); fab.setStateListAnimator(null);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(dp(56), dp(56));
        flp.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.END;
        flp.setMargins(0, 0, dp(22), dp(26));
        fab.setOnClickListener(v -> requestCloneDialog());
        // The floating button is added after body, so FrameLayout draws it on top of the list.
        root.addView(fab, flp);

        setContentView(root);

        // Set before renderList so onResume and the pollers see the main screen as active.
        currentStatus = "approved";   // 已批准(平台是 single source of truth;本機 list 只是快取)
        renderList();
        // Asked after the list is drawn, so the dialog appears over the main screen.
        ensureInstallPermission();    // 未知來源安裝權限
        // startBuildPolling returns at once if a poller is already running, so repeated showMain
        // calls do not stack pollers.
        new Thread(this::startBuildPolling).start();
    }

    /** 平台取目前狀態(single source of truth)。成功寫入 device/licenses/current_base_ver,回 true;連平台失敗回 false */
    private boolean fetchMine() {
        try {
            // A null extra sends just the signed envelope; the device is identified by its
            // fingerprint and key.
            JSONObject o=new JSONObject(signedPost("/v1/mine",null)); lastDevice=o.optJSONObject("device");
            // Compared against each row's base_ver in row() to decide whether an update button is
            // shown.
            currentBaseVer=o.optString("current_base_ver","");
            JSONArray lic=o.optJSONArray("licenses");
            // The cache is replaced only when the response carries a licences array. Without one,
            // the previous list stays.
            if(lic!=null){
                JSONArray out=new JSONArray();
                for(int i=0;i<lic.length();i++){
                    JSONObject L=lic.getJSONObject(i); String lid=L.optString("license_id");
                    // Entries without a licence id are dropped, and a missing status defaults to
                    // "requested" (shown as awaiting approval). base_ver goes through js so a JSON
                    // null is stored as "".
                    if(!lid.isEmpty()) out.put(new JSONObject().put("license_id",lid)
                        .put("status", L.optString("status","requested"))
                        .put("suffix", L.optString("suffix","")).put("label", L.optString("label",""))
                        .put("base_ver", js(L,"base_ver")));
                }
                // Overwrites the whole list, so any local entry absent from the server response
                // disappears.
                prefs.edit().putString("list", out.toString()).apply();
            }
            return true;
        } catch(Throwable t){ return false; }
    }

    /** 連平台取狀態→無裝置顯示【註冊】;有裝置依狀態換畫面。背景執行(先保持目前畫面,拿到再換)。失敗顯示【重新整理】。 */
    private void openFlow(){
        // The network call runs off the UI thread and only the screen change is posted back. A
        // failure shows the connection-error screen, not the cached list.
        new Thread(()->{ boolean ok=fetchMine(); runOnUiThread(()->{ if(ok) route(); else showConnError(); }); }).start();
    }
    /**
     * Returns "" for a null object, a missing key or a JSON null. org.json's optString alone would
     * turn a JSON null into the text "null".
     */
    private static String js(JSONObject o,String k){ return (o==null||o.isNull(k))?"":o.optString(k,""); }
    /** 依 device.status 換畫面 */
    private void route(){
        // Bumping first makes any poll thread from the previous waiting screen exit before a new
        // one can start.
        pollGen++;                       // 作廢舊的狀態輪詢
        JSONObject d=lastDevice; String s=js(d,"status"); currentStatus=s;
        // An empty status means no registered device yet, which covers a missing device object.
        if(s.isEmpty()){ showRegister(null); return; }
        switch(s){
            case "pending_email": showVerify(js(d,"email")); break;
            case "pending_review": showWaiting("審核中","註冊已送出,請等待管理員核准。",true); break;
            case "rejected": showRejected(js(d,"reject_reason")); break;
            // Suspended shows the reason when there is one but does not poll; onResume refetches
            // instead.
            case "suspended": showWaiting("已停權",reasonMsg("此裝置已被停權,請聯絡管理員。",d),false); break;
            case "approved": showMain(); break;
            // An unknown status still polls, so a later change on the server routes the user on.
            default: showWaiting("狀態:"+s,"",true); break;
        }
    }
    /**
     * For example, reject_reason "x" yields the base text, a newline, then 理由:x; an empty reason
     * leaves base unchanged.
     */
    private String reasonMsg(String base, JSONObject d){ String r=js(d,"reject_reason"); return r.isEmpty()?base:(base+"\n理由:"+r); }
    private void refreshAll(){ openFlow(); }

    // ---------- 註冊/驗證流程共用版型 ----------
    private LinearLayout screenScaffold(String title){
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(0);
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(BG); root.setPadding(dp(28),statusBarH()+dp(28),dp(28),dp(28));
        return root;
    }
    /** 等待類畫面：置中大字 + 說明 + 重新整理（poll 時在前景輪詢，變了自動 route） */
    private void showWaiting(String title,String detail,boolean poll){
        LinearLayout root=screenScaffold(title);
        root.setGravity(android.view.Gravity.CENTER);
        TextView t=new TextView(this); t.setText(title); t.setTextColor(FG);
        t.setTypeface(null,android.graphics.Typeface.BOLD); t.setTextSize(TypedValue.COMPLEX_UNIT_SP,22);
        t.setGravity(android.view.Gravity.CENTER);
        TextView d=new TextView(this); d.setText(detail); d.setTextColor(FG2); d.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
        d.setGravity(android.view.Gravity.CENTER); d.setPadding(0,dp(14),0,dp(24)); d.setLineSpacing(dp(5),1);
        Button re=new Button(this); re.setText("重新整理"); re.setAllCaps(false);
        re.setTextColor(ACCENT_INK); re.setBackground(round(ACCENT,dp(10))); re.setStateListAnimator(null);
        re.setPadding(dp(22),dp(11),dp(22),dp(11));
        // Retry goes through openFlow, so the screen changes only if the server answers.
        re.setOnClickListener(v->openFlow());
        root.addView(t); root.addView(d); root.addView(re);
        setContentView(root);
        // Only screens created with poll=true start a background status poll; it ends when route
        // or onPause bumps pollGen.
        if(poll) startStatusPoll();
    }
    private void showRejected(String reason){
        LinearLayout root=screenScaffold("註冊未通過");
        root.setGravity(android.view.Gravity.CENTER);
        TextView t=new TextView(this); t.setText("註冊未通過"); t.setTextColor(DANGER);
        t.setTypeface(null,android.graphics.Typeface.BOLD); t.setTextSize(TypedValue.COMPLEX_UNIT_SP,22);
        t.setGravity(android.view.Gravity.CENTER);
        // A null or empty reason shows a fixed default line instead of an empty label.
        TextView d=new TextView(this); d.setText(reason!=null&&!reason.isEmpty()? ("理由:"+reason) : "管理員未提供理由。");
        d.setTextColor(FG2); d.setTextSize(TypedValue.COMPLEX_UNIT_SP,14); d.setGravity(android.view.Gravity.CENTER);
        d.setPadding(0,dp(14),0,dp(24)); d.setLineSpacing(dp(5),1);
        Button re=new Button(this); re.setText("修改資料重新送出"); re.setAllCaps(false);
        re.setTextColor(ACCENT_INK); re.setBackground(round(ACCENT,dp(10))); re.setStateListAnimator(null);
        re.setPadding(dp(22),dp(11),dp(22),dp(11));
        // The form is prefilled from lastDevice's name, company, purpose and email fields.
        re.setOnClickListener(v->showRegister(lastDevice));   // 帶回原資料
        root.addView(t); root.addView(d); root.addView(re);
        setContentView(root);
    }
    private void showConnError(){
        // Because currentStatus is cleared, onResume does not retry here; the user must tap the
        // button.
        currentStatus="";    // 連平台失敗:擋住使用,不落回本機快取;顯示重新整理讓使用者重試
        showWaiting("連線失敗","無法連到授權伺服器,請確認網路後重試。",false);
    }
    /** 等待類畫面在前景時輪詢 /mine,status 一變就 route */
    private void startStatusPoll(){
        // Captures the current generation; the loop lives only while pollGen still equals it.
        final int gen=pollGen;
        new Thread(()->{
            try{
                while(gen==pollGen){ Thread.sleep(4000); if(gen!=pollGen) break;
                    // Taken before fetching, because fetchMine updates lastDevice but never
                    // currentStatus.
                    String before=currentStatus;
                    // A failed fetch just waits for the next cycle.
                    if(!fetchMine()) continue;
                    String now=lastDevice!=null? lastDevice.optString("status",""):"";
                    // For example, before "pending_review" and now "approved": route runs showMain
                    // and the loop stops. route also bumps pollGen.
                    if(!now.equals(before)){ runOnUiThread(this::route); break; }
                }
            }catch(Throwable ignore){}
        }).start();
    }

    // ---------- 建置中輪詢（背景：把 pending/building 更新成平台回報的狀態，沒有建置中就結束） ----------
    private void startBuildPolling(){
        // Check and set happen before the thread starts; the flag is cleared only when the loop
        // ends or throws.
        if(polling) return; polling=true;
        new Thread(()->{
            try{
                while(true){
                    boolean anyPending=false;
                    JSONArray arr=loadActs();
                    for(int i=0;i<arr.length();i++){
                        JSONObject o=arr.optJSONObject(i); if(o==null) continue;
                        String st=o.optString("status","");
                        // Only rows whose cached status is "pending" or "building" are queried;
                        // other statuses are final for this loop.
                        if(!"pending".equals(st) && !"building".equals(st)) continue;
                        String lid=o.optString("license_id"); if(lid.isEmpty()) continue;
                        String ns=cloneStatus(lid);
                        // A null result (network or signature failure) keeps the cached status, so
                        // that row still counts as pending and is retried 3 s later.
                        if(ns!=null){ setStatus(lid,ns); st=ns; }   // 更新本機快取+UI
                        if("pending".equals(st) || "building".equals(st)) anyPending=true;
                    }
                    // The poller ends once no row is pending or building; the next showMain starts
                    // it again.
                    if(!anyPending) break;        // 沒有建置中 → 收工
                    Thread.sleep(3000);
                }
            }catch(Throwable ignore){}
            polling=false;
        }).start();
    }
    /** 查某 license 的建置狀態;網路/簽章失敗回 null(輪詢端會重試) */
    private String cloneStatus(String licenseId){
        // Any failure, or a response with no status field, yields null; startBuildPolling treats
        // both as "try again".
        try{ return new JSONObject(signedPost("/v1/clone_status/"+licenseId,null)).optString("status",null); }
        catch(Throwable t){ return null; }
    }

    // ---------- 清單 ----------
    private void renderList(){
        // Rebuilt from scratch out of the prefs cache each time; no row views are reused.
        listCol.removeAllViews();
        JSONArray arr=loadActs();
        if(arr.length()==0){
            TextView e=new TextView(this); e.setText("尚無多開,點右下角 ＋ 申請"); e.setTextColor(FG3);
            e.setGravity(android.view.Gravity.CENTER); e.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            e.setPadding(0,dp(72),0,0); e.setLineSpacing(dp(6),1); listCol.addView(e);
            return;
        }
        for(int i=0;i<arr.length();i++){
            listCol.addView(row(arr.optJSONObject(i)));
        }
    }
    /**
     * Builds one card: label and coloured status on the left, action buttons on the right. The
     * buttons depend on whether the derived package is installed.
     */
    private View row(JSONObject o){
        // 清單卡：左 標籤+狀態字(彩色)；右 動作鈕（已安裝：更新/解除安裝/開啟；未安裝：安裝）
        LinearLayout r=new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(android.view.Gravity.CENTER_VERTICAL);
        r.setBackground(roundBorder(SURFACE, BORDER, dp(12)));
        r.setPadding(dp(16),dp(14),dp(14),dp(14));
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); lp.setMargins(0,dp(5),0,dp(5));
        r.setLayoutParams(lp);

        LinearLayout left=new LinearLayout(this); left.setOrientation(LinearLayout.VERTICAL);
        // A missing status defaults to "requested", the same default fetchMine uses.
        String status=o.optString("status","requested"), lid=o.optString("license_id"), label=o.optString("label","");
        // The package name is a fixed prefix plus suffix. An empty suffix gives null, so the row
        // never counts as installed.
        String suffix=o.optString("suffix",""), pkg = suffix.isEmpty()? null : "jp.naver.line.android."+suffix;
        TextView tName=new TextView(this); tName.setText(label.isEmpty()?"LINE 多開":label);
        tName.setTextColor(FG); tName.setTextSize(TypedValue.COMPLEX_UNIT_SP,14.5f);
        left.addView(tName);
        boolean revoked="revoked".equals(status), built="build_success".equals(status), failed="build_failed".equals(status);
        boolean pending="requested".equals(status), rejected="rejected".equals(status);
        // Revoked rows never count as installed, so they show only a disabled install button even
        // if the package is still on the device.
        boolean installed=(!revoked) && pkg!=null && isAppInstalled(pkg);
        // 狀態字(彩色)：申請中/建立中(黃)、已建立(綠)、失敗/駁回/撤銷(紅)
        TextView tSt=new TextView(this);
        // The order decides overlaps. Any status not named here, such as "pending" or "building",
        // falls through to the "building" text.
        tSt.setText(revoked?"● 已撤銷" : rejected?"● 已駁回" : pending?"● 申請中(待核准)" : built?"● 已建立" : failed?"● 建立失敗" : "● 建立中");
        // Red for revoked, rejected and failed, green for built, amber for everything else,
        // including requested.
        tSt.setTextColor(revoked||rejected?DANGER : built?ACCENT : failed?DANGER : PENDING);
        tSt.setTextSize(TypedValue.COMPLEX_UNIT_SP,11.5f); tSt.setPadding(0,dp(4),0,0);
        left.addView(tSt); r.addView(left, new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));

        // 右側動作區：[更新 LINE](需更新才有) [解除安裝] [開啟](已安裝)；未裝 → 單一[安裝]
        String baseVer=o.optString("base_ver","");
        // For example, current base "2" with row base "1" shows the update button. If either value
        // is empty, no update is offered.
        boolean needUpd = installed && !currentBaseVer.isEmpty() && !baseVer.isEmpty() && !baseVer.equals(currentBaseVer);
        if (installed){
            Button open=pillButton("開啟", ACCENT_INK, round(ACCENT, dp(8)));
            // The launch intent is looked up at click time, so an app removed since the list was
            // drawn gives a toast.
            open.setOnClickListener(v->{ Intent it=getPackageManager().getLaunchIntentForPackage(pkg);
                if(it!=null) startActivity(it); else toast("無法開啟"); });
            Button un=pillButton("解除安裝", FG2, roundBorder(SURFACE2, BORDER, dp(8)));
            // Hands removal to the system uninstall screen; onResume redraws the list when the
            // user comes back.
            un.setOnClickListener(v->startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:"+pkg))));
            LinearLayout acts=new LinearLayout(this); acts.setOrientation(LinearLayout.HORIZONTAL);
            if (needUpd){
                Button up=pillButton("更新 LINE", ACCENT_INK, round(ACCENT, dp(8)));
                // Runs on a new thread because updateBase and install both do network I/O.
                up.setOnClickListener(v->new Thread(()->updateBase(lid,label)).start());   // 要求平台以目前 base 重建後再安裝
                LinearLayout.LayoutParams ulp=new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT); ulp.rightMargin=dp(8);
                acts.addView(up,ulp);
            }
            acts.addView(un);
            LinearLayout.LayoutParams alp=new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT); alp.leftMargin=dp(8);
            acts.addView(open, alp);
            r.addView(acts);
        } else {
            Button in=pillButton("安裝", ACCENT_INK, round(ACCENT, dp(8)));
            // Install is clickable only for build_success or build_failed rows that are not
            // revoked; all others get a greyed, disabled button.
            boolean ready= built || failed;   // 僅 build_success / build_failed 可動作
            if(ready && !revoked) in.setOnClickListener(v->new Thread(()->install(lid,label)).start());
            else { in.setEnabled(false); in.setTextColor(FG3); in.setBackground(round(SURFACE2, dp(8))); }
            r.addView(in);
        }
        return r;
    }
    /** 建一個膠囊鈕 */
    private Button pillButton(String text, int fg, Drawable bg){
        Button b=new Button(this); b.setText(text); b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP,13); b.setStateListAnimator(null);
        b.setPadding(dp(16),dp(8),dp(16),dp(8));
        // TextView's min width and View's minimum width are separate limits; clearing both lets
        // short labels fit their text.
        b.setTextColor(fg); b.setBackground(bg); b.setMinWidth(0); b.setMinimumWidth(0);   // 收緊最小寬度
        return b;
    }

    private boolean isAppInstalled(String pkg) {
        // getPackageInfo throws when the package is unknown; any throwable is read as "not
        // installed".
        try { getPackageManager().getPackageInfo(pkg, 0); return true; }
        catch (Throwable t) { return false; }
    }

    // ---------- 申請式流程 ----------
    private void requestCloneDialog() {
        // 只填備註 label
        final EditText et = new EditText(this);
        et.setHint("備註(選填,例如:業務二線)");
        et.setTextColor(FG); et.setHintTextColor(FG3);
        et.setBackground(roundBorder(INPUT, BORDER, dp(8)));
        et.setPadding(dp(14), dp(12), dp(14), dp(12));
        LinearLayout box = new LinearLayout(this);
        box.setPadding(dp(22), dp(8), dp(22), 0); box.addView(et, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        final AlertDialog d = new AlertDialog.Builder(this).setTitle("申請一個 LINE 多開")
                .setMessage("送出後需管理員核准才會建立。").setView(box)
                .setPositiveButton("送出申請", null).setNegativeButton("取消", null).create();
        // The click listener is set in OnShowListener because getButton returns a button only
        // after the dialog is shown. Replacing the default handler keeps the dialog open until
        // requestClone dismisses it.
        d.setOnShowListener(di -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v ->
                new Thread(() -> requestClone(et.getText().toString().trim(), d)).start()));
        d.show();
    }
    private void requestClone(String label, AlertDialog dlg) {
        try {
            // This is a JSON member fragment, not an object; envelope appends it after the signed
            // fields.
            String body = "\"label\":\"" + esc(label) + "\"";
            String r = signedPost("/v1/request", body);   // 簽章信封
            JSONObject o = new JSONObject(r);
            // Without a licence id the raw response is shown, and the dialog stays open for
            // another try.
            if (o.optString("license_id", "").isEmpty()) { toast("申請失敗:" + r); return; }
            // On success the dialog closes and openFlow reloads from the server, so the new
            // request appears through fetchMine.
            runOnUiThread(() -> { dlg.dismiss(); toast("已送出申請,等待核准"); openFlow(); });
        } catch (Throwable t) { toast("錯誤:" + t.getMessage()); }
    }

    // ---------- 註冊 UI（帶既有資料可預填重送） ----------
    private EditText regField(String hint, String val){
        // A null value becomes an empty field; every field gets a 10 dp top margin.
        EditText e=new EditText(this); e.setHint(hint); e.setText(val==null?"":val);
        e.setTextColor(FG); e.setHintTextColor(FG3); e.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
        e.setBackground(roundBorder(INPUT, BORDER, dp(9)));
        e.setPadding(dp(14),dp(13),dp(14),dp(13));
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); lp.topMargin=dp(10);
        e.setLayoutParams(lp); return e;
    }
    private void showRegister(JSONObject prefill){
        // Cleared so that onResume, which reacts to waiting statuses, does not re-run openFlow and
        // replace the form.
        currentStatus="";    // 離開等待類畫面
        LinearLayout root=screenScaffold("註冊");
        TextView t=new TextView(this); t.setText("註冊啟動器"); t.setTextColor(FG);
        t.setTypeface(null,android.graphics.Typeface.BOLD); t.setTextSize(TypedValue.COMPLEX_UNIT_SP,22);
        TextView h=new TextView(this); h.setText("填寫可供審核辨識的資料,通過 email 驗證後由管理員核准。");
        h.setTextColor(FG2); h.setTextSize(TypedValue.COMPLEX_UNIT_SP,13); h.setPadding(0,dp(6),0,dp(6));
        h.setLineSpacing(dp(4),1);
        EditText etName=regField("姓名", prefill==null?"":prefill.optString("name"));
        EditText etCompany=regField("公司(選填)", prefill==null?"":prefill.optString("company"));
        EditText etPurpose=regField("用途 / 備註", prefill==null?"":prefill.optString("purpose"));
        EditText etEmail=regField("Email", prefill==null?"":prefill.optString("email"));
        // The email variation only takes effect together with TYPE_CLASS_TEXT, hence the OR.
        etEmail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS|InputType.TYPE_CLASS_TEXT);
        Button sub=new Button(this); sub.setText("送出"); sub.setAllCaps(false);
        sub.setTextColor(ACCENT_INK); sub.setBackground(round(ACCENT,dp(10))); sub.setStateListAnimator(null);
        sub.setPadding(dp(22),dp(13),dp(22),dp(13));
        LinearLayout.LayoutParams slp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); slp.topMargin=dp(20); sub.setLayoutParams(slp);
        sub.setOnClickListener(v->{ String name=etName.getText().toString().trim(), email=etEmail.getText().toString().trim();
            if(name.isEmpty()){ etName.setError("請輸入"); return; }
            if(!email.contains("@")||!email.contains(".")){ etEmail.setError("email 格式有誤"); return; }
            // Disabled so a second tap cannot send twice; register re-enables it on failure.
            sub.setEnabled(false);
            new Thread(()->register(name, etCompany.getText().toString().trim(), etPurpose.getText().toString().trim(), email, sub)).start(); });

        ScrollView sv=new ScrollView(this); LinearLayout c=new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.addView(t); c.addView(h);
        c.addView(etName); c.addView(etCompany); c.addView(etPurpose); c.addView(etEmail); c.addView(sub);
        sv.addView(c); root.addView(sv); setContentView(root);
    }
    private void register(String name,String company,String purpose,String email,Button sub){
        try{
            // Form values plus device model, OS version and installer version, each escaped with
            // esc.
            String body="\"name\":\""+esc(name)+"\",\"company\":\""+esc(company)+"\",\"purpose\":\""+esc(purpose)
                +"\",\"email\":\""+esc(email)+"\",\"device_model\":\""+esc(deviceModel())
                +"\",\"android_ver\":\""+esc(androidVer())+"\",\"installer_ver\":\""+esc(installerVer())+"\"";
            String r=signedPost("/v1/register",body); String status=new JSONObject(r).optString("status","");
            // A response without status counts as failure: the button is enabled again and the raw
            // response is shown.
            if(status.isEmpty()){ runOnUiThread(()->sub.setEnabled(true)); toast("註冊失敗:"+r); return; }
            // "pending_review" means no email step is needed, so openFlow routes from the server's
            // view. Any other status goes to code entry.
            runOnUiThread(()->{ if("pending_review".equals(status)) openFlow(); else showVerify(email); });
        }catch(Throwable t){ runOnUiThread(()->sub.setEnabled(true)); toast("錯誤:"+t.getMessage()); }
    }
    private void showVerify(String email){
        // Set here because showVerify is reached both from route and directly from register.
        currentStatus="pending_email";
        LinearLayout root=screenScaffold("驗證");
        TextView t=new TextView(this); t.setText("輸入驗證碼"); t.setTextColor(FG);
        t.setTypeface(null,android.graphics.Typeface.BOLD); t.setTextSize(TypedValue.COMPLEX_UNIT_SP,22);
        TextView h=new TextView(this); h.setText("已寄出 6 位驗證碼到\n"+email);
        h.setTextColor(FG2); h.setTextSize(TypedValue.COMPLEX_UNIT_SP,13); h.setPadding(0,dp(6),0,dp(10)); h.setLineSpacing(dp(4),1);
        EditText etCode=regField("6 位驗證碼",""); etCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        Button ok=new Button(this); ok.setText("驗證"); ok.setAllCaps(false);
        ok.setTextColor(ACCENT_INK); ok.setBackground(round(ACCENT,dp(10))); ok.setStateListAnimator(null);
        ok.setPadding(dp(22),dp(13),dp(22),dp(13));
        LinearLayout.LayoutParams olp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); olp.topMargin=dp(16); ok.setLayoutParams(olp);
        // Needs exactly six characters; the number input type limits the keyboard to digits.
        ok.setOnClickListener(v->{ String code=etCode.getText().toString().trim(); if(code.length()!=6){etCode.setError("請輸入 6 位");return;} ok.setEnabled(false); new Thread(()->verifyEmail(code,ok)).start(); });
        Button resend=new Button(this); resend.setText("重新寄送(60 秒內限一次)"); resend.setAllCaps(false);
        resend.setTextColor(FG2); resend.setBackground(roundBorder(SURFACE2, BORDER, dp(10)));
        resend.setStateListAnimator(null); resend.setPadding(dp(18),dp(10),dp(18),dp(10));
        LinearLayout.LayoutParams rlp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); rlp.topMargin=dp(10); resend.setLayoutParams(rlp);
        // Runs off the UI thread; only success or failure of the call is reported.
        resend.setOnClickListener(v->new Thread(this::resendCode).start());
        Button chg=new Button(this); chg.setText("← 改資料"); chg.setAllCaps(false);
        chg.setTextColor(FG3); chg.setBackground(null); chg.setStateListAnimator(null);
        chg.setOnClickListener(v->showRegister(lastDevice));   // 改資料:帶入既有資料再改
        root.addView(t); root.addView(h); root.addView(etCode); root.addView(ok); root.addView(resend); root.addView(chg);
        setContentView(root);
    }
    private void verifyEmail(String code,Button ok){
        // The code is the only business field; it is escaped and appended to the signed envelope.
        try{ String r=signedPost("/v1/verify-email","\"code\":\""+esc(code)+"\"");
            String status=new JSONObject(r).optString("status","");
            // Only "pending_review" counts as success. Any other answer or error re-enables the
            // button with the same message.
            if("pending_review".equals(status)) runOnUiThread(this::openFlow);
            else{ runOnUiThread(()->ok.setEnabled(true)); toast("驗證碼有誤或已過期"); }
        }catch(Throwable t){ runOnUiThread(()->ok.setEnabled(true)); toast("驗證碼有誤或已過期"); }
    }
    /**
     * The response body is not examined; only a thrown exception shows the "please wait" toast.
     */
    private void resendCode(){ try{ signedPost("/v1/resend-code",null); toast("已重新寄送"); }catch(Throwable t){ toast("請稍候再重寄"); } }
    private String deviceModel(){ return (Build.MANUFACTURER+" "+Build.MODEL).trim(); }
    private String androidVer(){ return "Android "+Build.VERSION.RELEASE+" (API "+Build.VERSION.SDK_INT+")"; }
    private String installerVer(){ try{ return getPackageManager().getPackageInfo(getPackageName(),0).versionName; }catch(Throwable t){ return ""; } }

    /**
     * Fingerprint sent as device_fp and placed first in the signed string. It prefers ANDROID_ID
     * ("ssaid:" prefix) and falls back to the build fingerprint ("build:" prefix) when that is
     * null or empty.
     */
    private String machineCode() {
        String aid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return (aid != null && !aid.isEmpty()) ? ("ssaid:" + aid) : ("build:" + android.os.Build.FINGERPRINT);
    }

    // ---------- 安裝分身 ----------
    /** 簽章 POST /v1/clone/{id} 下載 APK(轉址自己處理)→ PackageInstaller 全量安裝;下載中可取消 */
    private void install(String licenseId, String label){
        // Reset on each run because the dialog's cancel listener leaves it true after a cancelled
        // download.
        cancelInstall=false;
        PackageInstaller pi = getPackageManager().getPackageInstaller();
        int sid = -1; Throwable err = null;
        try{
            progShow("準備中…");
            String path="/v1/clone/"+licenseId;
            // The same path is signed and requested, so the server can rebuild the canonical
            // string from the URL.
            String body=envelope(path,null);
            HttpURLConnection c = open(SERVER+path);
            // Redirects are handled by hand: the Location is resolved against the current URL and
            // must be https.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(15000); c.setReadTimeout(120000);
            c.setRequestMethod("POST"); c.setDoOutput(true);
            c.setRequestProperty("Content-Type","application/json");
            try(OutputStream os=c.getOutputStream()){ os.write(body.getBytes("UTF-8")); }
            int code=c.getResponseCode();
            // Only one hop is followed. The second request is a plain GET without the signed body,
            // and another redirect from it fails the non-200 check below.
            if(code==301||code==302||code==303||code==307||code==308){
                String loc=c.getHeaderField("Location"); URL base=c.getURL(); c.disconnect();
                if(loc==null){ progHide(); toast("下載失敗:無轉址位置"); return; }
                URL target=new URL(base, loc);
                if(!"https".equalsIgnoreCase(target.getProtocol())){ progHide(); toast("下載失敗:轉址位置無效"); return; }
                c=open(target.toString()); c.setConnectTimeout(15000); c.setReadTimeout(120000);
                code=c.getResponseCode();
            }
            // A cancel during connect ends quietly, with no error toast.
            if(cancelInstall){ c.disconnect(); progHide(); return; }
            if(code!=HttpURLConnection.HTTP_OK){ c.disconnect(); progHide(); toast("下載失敗 HTTP "+code); return; }
            long total=c.getContentLengthLong();
            PackageInstaller.SessionParams sp = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // The size is set only when the server sent a length; otherwise total stays -1 and the
            // session is opened with unknown size.
            if(total>0) sp.setSize(total);
            sid = pi.createSession(sp);
            PackageInstaller.Session s = pi.openSession(sid);
            boolean complete=false;
            // Both streams close when the block ends, whether the copy finished or was cancelled.
            try(InputStream in=c.getInputStream(); OutputStream os=s.openWrite("clone",0,total)){
                byte[] buf=new byte[65536]; int r; long done=0; int lastPct=-1;
                // Stops at end of stream or when the dialog's cancel sets the flag; a cancel is
                // noticed at the next 64 KiB chunk.
                while((r=in.read(buf))>0 && !cancelInstall){
                    os.write(buf,0,r); done+=r;
                    // For example, done 3,276,800 of 65,536,000 bytes is 5%. The UI is posted only
                    // when the whole percent changes, so there are at most 101 updates.
                    if(total>0){ int pct=(int)(done*100/total); if(pct!=lastPct){ progDownload(pct); lastPct=pct; } }
                }
                // fsync runs only for a full download; a cancelled copy leaves complete false.
                if(!cancelInstall){ s.fsync(os); complete=true; }
            }
            // An aborted write abandons the session so its partial data is dropped.
            if(!complete){   // 使用者取消 → 放掉 session
                try{ s.abandon(); }catch(Throwable ig){}
                c.disconnect(); progHide(); return;
            }
            progInstalling("安裝中…");
            // The session id as request code keeps each session's PendingIntent distinct.
            // FLAG_MUTABLE lets PackageInstaller add the status extras that onInstallStatus reads.
            PendingIntent statusIntent=PendingIntent.getBroadcast(this,sid,new Intent(ACTION_INSTALL).setPackage(getPackageName()).putExtra("code",label),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);
            s.commit(statusIntent.getIntentSender());
            s.close(); c.disconnect();
            // The cache is marked build_success right after commit. The real install result
            // arrives later through the broadcast.
            setStatus(licenseId,"build_success");
            return;
        }catch(Throwable t){ err=t; }
        // Any exception after createSession abandons that session; sid stays -1 if the failure
        // came earlier.
        if(sid>=0){ try{ pi.abandonSession(sid); }catch(Throwable ig){} }
        progHide();
        // A cancelled run has already hidden progress, so no error toast is added.
        if(!cancelInstall) toast("安裝錯誤:"+err.getMessage());
    }
    /** 要求平台把分身更新到目前 base,成功再下載安裝 */
    private void updateBase(String licenseId, String label){
        // If the server call throws, nothing is downloaded. Otherwise install fetches whatever
        // /v1/clone now serves for this licence.
        try{ signedPost("/v1/update_base/"+licenseId,null); }
        catch(Throwable t){ toast("更新要求失敗,請稍後再試"); return; }
        install(licenseId,label);
    }

    /**
     * Safe to call from worker threads because the toast is always posted to the UI thread.
     */
    private void toast(final String s) { runOnUiThread(() -> Toast.makeText(this, s, Toast.LENGTH_SHORT).show()); }

    // ---------- 下載進度視窗(下載中可取消;安裝中不可取消) ----------
    private void progShow(String msg){
        runOnUiThread(()->{
            // Built only once per show; later calls while it is open just change the title text.
            if(progDlg==null){
                LinearLayout c=new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setPadding(dp(26),dp(24),dp(26),dp(18));
                progTxt=new TextView(this); progTxt.setTextColor(FG); progTxt.setTypeface(null,android.graphics.Typeface.BOLD); progTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                // Starts indeterminate; progDownload switches it to determinate at the first
                // percentage.
                progBar=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); progBar.setMax(100); progBar.setIndeterminate(true);
                LinearLayout.LayoutParams bl=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); bl.topMargin=dp(16);
                progPct=new TextView(this); progPct.setTextColor(FG3); progPct.setTextSize(TypedValue.COMPLEX_UNIT_SP,12); progPct.setPadding(0,dp(8),0,0);
                c.addView(progTxt); c.addView(progBar,bl); c.addView(progPct);
                progDlg=new AlertDialog.Builder(this).setView(c).setCancelable(true).create();   // 下載中可取消
                progDlg.setCanceledOnTouchOutside(true);
                // Back or an outside tap sets cancelInstall, which the download loop and the
                // pre-download check read.
                progDlg.setOnCancelListener(d->cancelInstall=true);   // back/點外面 → 中斷下載+放 session
                progDlg.show();
            }
            progTxt.setText(msg);
        });
    }
    private void progInstalling(String msg){    // 安裝中：不可取消、不確定模式
        runOnUiThread(()->{
            // After commit the session can no longer be aborted from here, so cancel is turned
            // off.
            if(progDlg!=null){ progDlg.setCancelable(false); progDlg.setCanceledOnTouchOutside(false); }
            if(progBar!=null) progBar.setIndeterminate(true); if(progPct!=null) progPct.setText(""); if(progTxt!=null) progTxt.setText(msg);
        });
    }
    private void progDownload(int pct){         // 下載進度 0~100
        // Every call posts to the UI thread and checks each view, so calls after progHide do
        // nothing.
        runOnUiThread(()->{ if(progTxt!=null) progTxt.setText("下載中"); if(progBar!=null){ progBar.setIndeterminate(false); progBar.setProgress(pct);} if(progPct!=null) progPct.setText(pct+"%"); });
    }
    private void progHide(){
        // Nulls all fields so the next progShow builds a fresh dialog.
        runOnUiThread(()->{ if(progDlg!=null){ try{progDlg.dismiss();}catch(Throwable t){} progDlg=null; } progBar=null; progTxt=null; progPct=null; });
    }

    // ---------- 本機快取(只是上次平台狀態的鏡像;真正授權一律以平台為準) ----------
    private JSONArray loadActs(){
        // A missing or unparsable cache yields an empty list instead of an exception.
        try{ return new JSONArray(prefs.getString("list","[]")); }catch(Exception e){ return new JSONArray(); } }
    /**
     * Appends one entry with status "building" and an empty suffix, then saves the whole list.
     */
    private void addAct(String label, String licenseId){
        try{ JSONArray a=loadActs();
            a.put(new JSONObject().put("code",label).put("license_id",licenseId).put("status","building").put("suffix",""));
            prefs.edit().putString("list",a.toString()).apply(); }catch(Exception e){} }
    /**
     * Updates every entry with a matching id. It saves and redraws only if a value changed, so
     * repeated identical poll results cause no redraw.
     */
    private void setStatus(String licenseId, String status){
            try{ JSONArray a=loadActs(); boolean changed=false;
                for(int i=0;i<a.length();i++){
                    JSONObject o=a.getJSONObject(i);
                    if(licenseId.equals(o.optString("license_id"))){
                        if(!status.equals(o.optString("status"))){ o.put("status",status); changed=true; }
                    } }
                if(changed){ prefs.edit().putString("list",a.toString()).apply();
                    runOnUiThread(()->{ if(listCol!=null) renderList(); }); } }catch(Exception e){} }

    // ---------- TLS：先信系統 CA；系統 CA 驗不過時，首張憑證公鑰 SHA-256(SPKI) = PIN 也放行 ----------
    private static SSLSocketFactory sslFactory;
    /**
     * Built once and cached in a static field; later calls reuse the same factory.
     */
    private static SSLSocketFactory ssl() throws Exception {
        if (sslFactory != null) return sslFactory;
        final X509TrustManager sys;
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        // Passing a null KeyStore gives the platform's default trust store; its first manager is
        // the system X509 manager.
        sys = (X509TrustManager) tmf.getTrustManagers()[0];
        X509TrustManager tm = new X509TrustManager() {
            public void checkServerTrusted(X509Certificate[] chain, String t) throws CertificateException {
                // The system CA check comes first; a chain it accepts returns at once.
                try { sys.checkServerTrusted(chain, t); return; } catch (CertificateException e) {
                    try {   // 退路：拿首張證書的 SPKI sha256 比對 PIN
                        byte[] spki = MessageDigest.getInstance("SHA-256")
                                .digest(chain[0].getPublicKey().getEncoded());
                        if (PIN.equals(Base64.encodeToString(spki, Base64.NO_WRAP))) return;
                    } catch (Exception ignore) {}
                    // The pin did not match or could not be computed, so the system's original
                    // exception is rethrown.
                    throw e;   // 系統 CA 不信且非 pin → 拒
                }
            }
            // Client certificates are never requested here; the context below is initialised with
            // no key managers.
            public void checkClientTrusted(X509Certificate[] chain, String t) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[]{tm}, null);
        sslFactory = ctx.getSocketFactory();
        return sslFactory;
    }
    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // The custom factory is set only on HTTPS connections; plain http URLs use the default.
        if (c instanceof HttpsURLConnection) ((HttpsURLConnection) c).setSSLSocketFactory(ssl());
        return c;
    }
    private String postJson(String url, String json) throws Exception {
        HttpURLConnection c = open(url);
        c.setConnectTimeout(8000); c.setReadTimeout(8000);
        c.setRequestMethod("POST"); c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream os = c.getOutputStream()) { os.write(json.getBytes("UTF-8")); }
        // A non-200 status does not throw. The error body is returned and callers treat a reply
        // without the expected JSON fields as failure.
        String r = readAll(c.getResponseCode() == HttpURLConnection.HTTP_OK ? c.getInputStream() : c.getErrorStream());
        c.disconnect(); return r;
    }
    // ---------- 裝置金鑰：Keystore 非對稱 EC 金鑰，用來簽請求 ----------
    static final String KEY_ALIAS = "majichat_device";
    /**
     * The key pair is created only if the alias is missing, so one P-256 signing key persists
     * across launches and its public key stays stable.
     */
    private void deviceKeyEnsure() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(KEY_ALIAS)) return;
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        kpg.initialize(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256).build());
        kpg.generateKeyPair();
    }
    private String devicePubB64() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null);
        // Taken from the Keystore certificate for the alias; getEncoded gives the DER
        // SubjectPublicKeyInfo.
        return Base64.encodeToString(ks.getCertificate(KEY_ALIAS).getPublicKey().getEncoded(), Base64.NO_WRAP);  // X.509 SubjectPublicKeyInfo
    }
    private String signCanonical(String canon) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null);
        // AndroidKeyStore keys have no password, hence null; the private key never leaves the
        // Keystore.
        PrivateKey pk = (PrivateKey) ks.getKey(KEY_ALIAS, null);
        Signature sig = Signature.getInstance("SHA256withECDSA");
        sig.initSign(pk); sig.update(canon.getBytes("UTF-8"));
        return Base64.encodeToString(sig.sign(), Base64.NO_WRAP);
    }
    /** 簽章信封 JSON：{device_fp, device_pub, nonce, ts, sig[, extra fields...]}。簽名規範 fp\nMETHOD\npath\nnonce\nts 僅覆蓋信封欄位，業務欄位不在簽名內 */
    private String envelope(String path, String extra) throws Exception {
        deviceKeyEnsure();
        String fp=machineCode(), pub=devicePubB64();
        // 16 random bytes as a nonce plus a timestamp in whole seconds; both are signed.
        byte[] nonceBytes=new byte[16]; new SecureRandom().nextBytes(nonceBytes);
        String nonce=Base64.encodeToString(nonceBytes, Base64.NO_WRAP); long ts=System.currentTimeMillis()/1000;
        // For example, fp "ssaid:x" and path "/v1/mine" sign
        // "ssaid:x\nPOST\n/v1/mine\n<nonce>\n<ts>". The method is always the literal POST.
        String sig=signCanonical(fp+"\nPOST\n"+path+"\n"+nonce+"\n"+ts);
        StringBuilder b=new StringBuilder();
        b.append("{\"device_fp\":\"").append(esc(fp)).append("\",")
         .append("\"device_pub\":\"").append(esc(pub)).append("\",")
         .append("\"nonce\":\"").append(esc(nonce)).append("\",")
         .append("\"ts\":").append(ts).append(",")
         .append("\"sig\":\"").append(esc(sig)).append("\"");
        // extra is raw JSON member text placed after sig; none of it is covered by the signature.
        if (extra!=null && !extra.isEmpty()) b.append(",").append(extra);
        b.append("}");
        return b.toString();
    }
    /** 以裝置金鑰簽名打平台（註冊 / 驗證 / 查狀態共用） */
    private String signedPost(String path, String extra) throws Exception {
        // The same path goes into the URL and the signature, keeping them in step.
        return postJson(SERVER + path, envelope(path, extra));
    }

    // ---------- 安裝器自我更新(進主畫面拉 /installer_version 比版號) ----------
    /** 背景查 installer_version;伺服器版號較新 → 主執行緒彈窗。失敗靜默。 */
    private void checkInstallerUpdate(){
        // Runs on its own thread; any error, including no network, is swallowed and shows nothing.
        new Thread(()->{
            try{
                HttpURLConnection c=open(SERVER+"/v1/installer_version");
                c.setConnectTimeout(8000); c.setReadTimeout(8000);
                if(c.getResponseCode()!=HttpURLConnection.HTTP_OK){ c.disconnect(); return; }
                String r=readAll(c.getInputStream()); c.disconnect();
                // The version comes as a string and is parsed as an int. A missing field reads as
                // 0, which never prompts, and non-numeric text throws and is ignored.
                int server=Integer.parseInt(new JSONObject(r).optString("version","0").trim());
                // Prompts only when the server's number is strictly greater than this app's own
                // version code.
                if(server<=ownVersionCode()) return;          // 已是最新
                runOnUiThread(this::promptSelfUpdate);
            }catch(Throwable ignore){}    // 沒網路/失敗 → 不打擾
        }).start();
    }
    /** 本安裝器自身的版號 */
    private int ownVersionCode(){
        try{
            PackageInfo pi=getPackageManager().getPackageInfo(getPackageName(),0);
            // getLongVersionCode exists from API 28; the int cast keeps its low 32 bits, which
            // hold the plain version code.
            return Build.VERSION.SDK_INT>=Build.VERSION_CODES.P ? (int)pi.getLongVersionCode() : pi.versionCode;
        }catch(Throwable t){ return 0; }
    }
    /** 提示:建議更新安裝器。按「更新」→ 從平台 /download 下載安裝。 */
    private void promptSelfUpdate(){
        new AlertDialog.Builder(this)
            .setTitle("安裝器有新版")
            .setMessage("建議更新 majichat 安裝器,以取得最新功能與修正。")
            .setPositiveButton("更新",(d,w)->new Thread(this::installSelf).start())
            .setNegativeButton("稍後",null)
            .show();
    }
    /** 自我更新:從平台 /download 串流下載 APK → PackageInstaller 全量 install。 */
    private void installSelf(){
        // Same session flow as install(), cancel included, but the download is an unsigned GET
        // with no manual redirect handling.
        cancelInstall=false;
        PackageInstaller pi = getPackageManager().getPackageInstaller();
        int sid = -1; Throwable err = null;
        try{
            progShow("下載安裝器…");
            HttpURLConnection c = open(SERVER+"/download"); c.setConnectTimeout(15000); c.setReadTimeout(120000);
            // Any non-200 answer ends the update with a plain toast.
            if(c.getResponseCode()!=HttpURLConnection.HTTP_OK){ c.disconnect(); progHide(); toast("下載失敗"); return; }
            long total=c.getContentLengthLong();
            PackageInstaller.SessionParams sp = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            if(total>0) sp.setSize(total);
            sid = pi.createSession(sp);
            PackageInstaller.Session s = pi.openSession(sid);
            boolean complete=false;
            try(InputStream in=c.getInputStream(); OutputStream os=s.openWrite("inst",0,total)){
                byte[] buf=new byte[65536]; int r; long done=0; int lastPct=-1;
                while((r=in.read(buf))>0 && !cancelInstall){
                    os.write(buf,0,r); done+=r;
                    if(total>0){ int pct=(int)(done*100/total); if(pct!=lastPct){ progDownload(pct); lastPct=pct; } }
                }
                if(!cancelInstall){ s.fsync(os); complete=true; }
            }
            if(!complete){ try{ s.abandon(); }catch(Throwable ig){} c.disconnect(); progHide(); return; }   // 使用者取消 → 放掉 session
            progInstalling("安裝中…");
            // Uses the same broadcast action, so onInstallStatus handles confirmation and result
            // exactly as for licence installs.
            PendingIntent statusIntent=PendingIntent.getBroadcast(this,sid,new Intent(ACTION_INSTALL).setPackage(getPackageName()),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);
            s.commit(statusIntent.getIntentSender());
            s.close(); c.disconnect(); return;          // 成功:交由 PackageInstaller 替換本 App
        }catch(Throwable t){ err=t; }
        // On any exception the session, if one was created, is abandoned so no partial data stays.
        if(sid>=0){ try{ pi.abandonSession(sid); }catch(Throwable ig){} }
        progHide(); toast("更新安裝器錯誤:"+err.getMessage());
    }

    /**
     * Returns "" for a null stream, for example when no error stream exists. It reads until read
     * returns -1 or 0, closes the stream and decodes UTF-8.
     */
    private static String readAll(InputStream in) throws Exception {
        if (in == null) return "";
        ByteArrayOutputStream b = new ByteArrayOutputStream(); byte[] buf = new byte[8192]; int n;
        while ((n = in.read(buf)) > 0) b.write(buf, 0, n); in.close();
        return new String(b.toByteArray(), "UTF-8");
    }
    /**
     * Escapes backslashes first so the backslashes added for quotes are not doubled; for example,
     * a"b becomes a\"b. A control character, such as a line break or tab typed into a field,
     * becomes a backslash, u and four hex digits, since JSON allows none raw inside a string. No
     * other characters are changed.
     */
    private static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.replace("\\", "\\\\").replace("\"", "\\\"").toCharArray())
            if (c < 0x20) b.append(String.format("\\u%04x", (int) c)); else b.append(c);
        return b.toString();
    }
}
