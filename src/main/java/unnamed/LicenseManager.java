package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tracks whether the app runs as a trial, licensed or expired copy, and answers activation and
 * online-check requests with response maps. The key is the config's browser choice value. It
 * counts as verified only when it is non-blank, not "none", and accepted by LicenseSupport.verify
 * against the certificate file. refresh() recomputes state and days from that check or from the
 * trial day count, and isFeatureAllowed and toStatusMap call it first. Remote calls return string
 * codes that activate and checkOnline map to message keys, registering or revoking locally on
 * success.
 */
public class LicenseManager {
    private final BookmarkConfig config;
    private String version = "1.0.0";
    private LicenseState state = LicenseState.TRIAL;
    /**
     * Days of trial left: 0 when licensed, negative once the trial has run out.
     */
    private long daysLeft = 30L;

    public LicenseManager(BookmarkConfig config) {
        this.config = config;
    }

    public void setVersion(String value) {
        // Ordered before refresh() below, whose trial branch calls
        // TrialLicense.remainingTrialDays.
        TrialLicense.initCipher();

        if (value != null && !value.isBlank()) {
            this.version = value.trim();
        }

        // A blank value keeps the previous version. The chosen version goes to LicenseSupport
        // before refresh, so verify hashes against the same version.
        LicenseSupport.setVersion(this.version);
        refresh();
    }

    public synchronized void refresh() {
        if (isVerified()) {
            this.state = LicenseState.LICENSED;
            this.daysLeft = 0L;
            return;
        }

        // A count of zero is still TRIAL and only a negative count expires; for example, -3 gives
        // EXPIRED with daysLeft -3.
        this.daysLeft = TrialLicense.remainingTrialDays(this.version);
        this.state = this.daysLeft < 0L ? LicenseState.EXPIRED : LicenseState.TRIAL;
    }

    public LicenseState getState() {
        return this.state;
    }

    public boolean isFeatureAllowed() {
        refresh();
        return this.state != LicenseState.EXPIRED;
    }

    public boolean isVerified() {
        String key = this.config.getBrowserChoice();
        if (key.isBlank() || "none".equalsIgnoreCase(key)) {
            return false;
        }

        return LicenseSupport.verify(key);
    }

    public Map toStatusMap() {
        refresh();

        Map map = new LinkedHashMap();
        map.put("state", this.state.name().toLowerCase());
        map.put("licensed", this.state == LicenseState.LICENSED);
        map.put("featureAllowed", isFeatureAllowed());
        // Negative counts are clamped for display. daysLeft -4 gives daysRemaining 0 and
        // expiredDays 4, while a trial with daysLeft 12 gives 12 and 0.
        map.put("daysRemaining", Math.max(this.daysLeft, 0L));
        map.put("expiredDays", this.state == LicenseState.EXPIRED ? Math.abs(this.daysLeft) : 0L);
        map.put("priceJpy", 3410);
        map.put("priceUsd", 22);
        map.put("productType", 8);
        map.put("buyUrlEn", "https://buy.stripe.com/PAYMENT_LINK_EN?locale=en");
        map.put("buyUrlJa", "https://buy.stripe.com/PAYMENT_LINK_JA?locale=ja");
        map.put("buyUrlZh", "https://buy.stripe.com/PAYMENT_LINK_ZH?locale=cn");
        map.put("hasStoredKey", hasStoredKey());

        return map;
    }

    public synchronized Map checkOnline() {
        // Only a verified key is sent; otherwise the reply is license.invalid and no network call
        // is made.
        if (!isVerified()) {
            return buildResponse(false, "license.invalid", getState());
        }

        String choice = this.config.getBrowserChoice();
        String code;

        try {
            // unregisterRemote reports an unreachable server as "100" and non-2xx replies as "99"
            // instead of throwing.
            code = LicenseSupport.unregisterRemote(this.config, choice);
        } catch (Exception err) {
            return buildResponse(false, "license.serverError", getState());
        }

        Map result;

        // "100" means the license server could not be reached.
        switch (code) {
            // Codes "1" and "0" both clear the stored key and certificate via revoke().
            case "1":
            case "0":
                result = revoke();
                break;
            case "999":
            case "99":
                result = buildResponse(false, "license.serverError", getState());
                break;
            case "100":
                result = buildResponse(false, "license.offline", getState());
                break;
            default:
                result = buildResponse(false, "license.serverError", getState());
                break;
        }

        return result;
    }

    public synchronized Map activate(String keyValue) {
        if (keyValue == null || keyValue.isBlank()) {
            // Reports EXPIRED whatever the current state is, so featureAllowed is false in this
            // reply.
            return buildResponse(false, "license.invalid", LicenseState.EXPIRED);
        }

        String key = keyValue.trim();
        String code;

        try {
            code = LicenseSupport.checkRemoteLicense(this.config, key);
        } catch (Exception err) {
            return buildResponse(false, "license.serverError", getState());
        }

        Map result;

        // Only "3" and "2" register the key. "1" means it is bound to another PC, and any unlisted
        // code, including an empty body, counts as invalid.
        switch (code) {
            case "3":
            case "2":
                result = registerKey(key);
                break;
            case "1":
                result = buildResponse(false, "license.usedOnOtherPc", getState());
                break;
            case "999":
            case "99":
                result = buildResponse(false, "license.serverError", getState());
                break;
            case "100":
                result = buildResponse(false, "license.offline", getState());
                break;
            default:
                result = buildResponse(false, "license.invalid", getState());
                break;
        }

        return result;
    }

    private Map registerKey(String key) {
        try {
            // The key is saved to config before the certificate is written and before refresh(),
            // since verify reads the key from config and the certificate from disk.
            this.config.setBrowserChoice(key);
            this.config.save();
            LicenseSupport.register(key);
            refresh();

            Map result = buildResponse(true, "license.registerSuccess", LicenseState.LICENSED);
            result.put("license", toStatusMap());
            return result;
        } catch (Exception err) {
            return buildResponse(false, "license.serverError", getState());
        }
    }

    private Map revoke() {
        try {
            // Storing "none" makes both isVerified and hasStoredKey treat the key as absent.
            this.config.setBrowserChoice("none");
            this.config.save();
            LicenseSupport.deleteCertificate();
            refresh();

            Map result = buildResponse(true, "license.revokeSuccess", getState());
            result.put("license", toStatusMap());
            return result;
        } catch (Exception err) {
            return buildResponse(false, "license.serverError", getState());
        }
    }

    private Map buildResponse(boolean ok, String messageKey, LicenseState licenseState) {
        Map map = new LinkedHashMap();
        map.put("ok", ok);
        map.put("messageKey", messageKey);
        map.put("state", licenseState.name().toLowerCase());
        // featureAllowed follows the state passed in, not the manager's current state.
        map.put("featureAllowed", licenseState != LicenseState.EXPIRED);
        map.put("license", toStatusMap());
        return map;
    }

    /**
     * Same blank/"none" test as isVerified but without the certificate check, so a stored key that
     * fails verification still counts here.
     */
    private boolean hasStoredKey() {
        String key = this.config.getBrowserChoice();
        return !key.isBlank() && !"none".equalsIgnoreCase(key);
    }
}
