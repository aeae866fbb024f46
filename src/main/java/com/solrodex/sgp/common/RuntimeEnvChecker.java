/*
 * Builds every server URL by appending a fixed path to the PF_URL, GS_URL or PAYMENT_URL resource
 * string. Only the game server URL can change at run time: with a VmManager, in a non-release
 * build, a selected VM host replaces GS_URL.
 */
package com.solrodex.sgp.common;

/**
 * アプリが使うサーバーURLを設定値 (PF_URL, GS_URL, PAYMENT_URL) から作る。
 */
public class RuntimeEnvChecker {
    static final String TAG = RuntimeEnvChecker.class.getSimpleName();

    private final SgpResource resource;
    private final VmManager vmManager;

    /**
     * vmManager may be null, which keeps getGsUrl on GS_URL.
     */
    public RuntimeEnvChecker(SgpResource resource, VmManager vmManager) {
        this.resource = resource;
        this.vmManager = vmManager;
    }

    public RuntimeEnvChecker(SgpResource resource) {
        this(resource, null);
    }

    private String pfUrl() {
        return resource.getResourceString("PF_URL");
    }

    /** ゲームサーバー。リリース以外でVMを選択中ならVMサーバー */
    public String getGsUrl() {
        // All three conditions must hold, so a release build always uses GS_URL even when a VM
        // host is chosen.
        if (vmManager != null && !resource.isRelease() && vmManager.isVmServer()) {
            return vmManager.getVmServerUrl();
        }
        return resource.getResourceString("GS_URL");
    }

    public String topUrl() {
        // Paths are appended with no separator, so the base values must end with a slash: GS_URL
        // "gs/" gives "gs/top".
        return getGsUrl() + "top";
    }

    /** 端末ユーザーAPI (get, set, delete を付けて使う) */
    public String getBaseUrl() {
        return pfUrl() + "deviceuser/";
    }

    public String createUrl() {
        return pfUrl() + "account/create";
    }

    public String getUrl() {
        return pfUrl() + "account/get";
    }

    public String linkUrl() {
        return pfUrl() + "account/link";
    }

    /** レシート送信 */
    public String getPurchaseApiUrl() {
        return resource.getResourceString("PAYMENT_URL") + "receipt";
    }

    /** メンバー(VM)一覧 */
    public String vmUrl() {
        return pfUrl() + "vm/members";
    }

    /** プッシュトークン登録 */
    public String getPostUrl() {
        return pfUrl() + "push/register";
    }

    /** Tapjoy placement 一覧 */
    public String getTapjoyApiUrl() {
        // APPID is appended as is, without URL encoding.
        return pfUrl() + "tapjoy/placement?appId=" + resource.getResourceString("APPID");
    }
}
