/*
 * Stand-in for the host platform's sign-in: the logged-in user comes from the settings
 * "pes.user.id" (default 0) and "pes.user.name" (default SUP); there is no sign-in service.
 */
package br.com.meldaria.modelcore.auth;

import java.math.BigDecimal;

public class AuthenticationInfo implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private static final InheritableThreadLocal<AuthenticationInfo> CURRENT = new InheritableThreadLocal<>();

    private final BigDecimal userID;
    private final String name;
    private final String authenticationID;

    public AuthenticationInfo(String name, BigDecimal userID, String authenticationID) {
        this.name = name;
        this.userID = userID;
        this.authenticationID = authenticationID;
    }

    /** The user of the settings, made current for this thread and the threads it starts. */
    public static AuthenticationInfo fromSettings() {
        AuthenticationInfo info = new AuthenticationInfo(System.getProperty("pes.user.name", "SUP"),
                new BigDecimal(System.getProperty("pes.user.id", "0")), java.util.UUID.randomUUID().toString());
        CURRENT.set(info);
        return info;
    }

    /** No user signed in on this thread (the scheduler's jobs run so). */
    public static void signOut() {
        CURRENT.remove();
    }

    public static AuthenticationInfo getCurrent() {
        AuthenticationInfo info = CURRENT.get();
        if (info == null) {
            throw new AuthenticationException("Nenhum usuário autenticado.");
        }
        return info;
    }

    public static AuthenticationInfo getCurrentOrNull() {
        return CURRENT.get();
    }

    public BigDecimal getUserID() {
        return userID;
    }

    public String getName() {
        return name;
    }

    public String getAuthenticationID() {
        return authenticationID;
    }

    /** The superuser is user 0. */
    public boolean isSUP() {
        return BigDecimal.ZERO.compareTo(userID) == 0;
    }
}
