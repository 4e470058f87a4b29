// Stand-in for Minecraft's Services (stubs/): the sign-in services. Sign-in is offline here, so
// profile keys can never be validated.
package net.minecraft.server;

public final class Services {
    public static final Services OFFLINE = new Services();

    private Services() {}

    public boolean canValidateProfileKeys() {
        return false;
    }

    /** There is no sign-in service to check signatures against. */
    public Object profileKeySignatureValidator() {
        return null;
    }
}
