/* Stand-in for the MDX engine class kd.epm.eb.algo.olap.mdx.FunDefBase: base of function definitions, built from the flag string. */
package kd.epm.eb.algo.olap.mdx;

public abstract class FunDefBase implements FunDef {
    private final String name;
    private final String signature;
    private final String description;
    private final String flags;

    protected FunDefBase(String name, String signature, String description, String flags) {
        if (flags == null || flags.length() < 2) {
            throw new IllegalArgumentException("bad function flags: " + flags);
        }
        this.name = name;
        this.signature = signature;
        this.description = description;
        this.flags = flags;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSignature() {
        return signature;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getFlags() {
        return flags;
    }

    @Override
    public char getReturnCategory() {
        return flags.charAt(1);
    }

    @Override
    public char[] getParameterCategories() {
        return flags.substring(2).toCharArray();
    }

    @Override
    public String toString() {
        return signature;
    }
}
