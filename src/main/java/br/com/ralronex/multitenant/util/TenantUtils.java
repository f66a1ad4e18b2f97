package br.com.ralronex.multitenant.util;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public final class TenantUtils {

    private TenantUtils() {}

    /**
     * The tenant of a host is its first label, lower-cased ({@code acme.example.com} gives
     * {@code acme}). The forwarded host, where given, wins over the server name.
     */
    public static String getTenantId(String serverName, String forwardedHost) {
        var host = StringUtils.defaultIfBlank(forwardedHost, serverName);
        return StringUtils.substringBefore(host, ".").toLowerCase(Locale.ROOT);
    }
}
