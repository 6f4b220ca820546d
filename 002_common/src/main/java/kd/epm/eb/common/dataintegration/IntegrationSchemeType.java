/*
 * Lists the integration scheme kinds, each with a string code, a system form key and a fully
 * qualified plugin class name. getTypeByVal compares the code against CUSTOM, GL, BCM and EB in
 * turn and defaults to CUSTOM, so a null or unknown code such as "9" yields CUSTOM rather than
 * null.
 */
package kd.epm.eb.common.dataintegration;

public enum IntegrationSchemeType {
    /**
     * 自定义集成方案
     */
    CUSTOM("1", "eb_integration_eassys", "kd.epm.eb.formplugin.dataintegration.plugin.DataIntegrationPlugin"),
    /**
     * 总账集成方案
     */
    GL("2", "eb_integration_glsys", "kd.epm.eb.formplugin.dataintegration.plugin.GLDataIntegrationPlugin"),

    /**
     * 合并报表集成方案
     */
    BCM("3", "eb_integration_bcmsys", "kd.epm.eb.formplugin.dataintegration.plugin.BCMDataIntegrationPlugin"),

    /**
     * 预算集成方案
     */
    EB("4", "eb_integration_ebsys", ""),

    ;
    private final String val;
    private final String sysFormKey;
    /**
     * EB stores an empty plugin name, so a caller of getPlugin cannot assume a class name is
     * present for every constant.
     */
    private final String plugin;


    IntegrationSchemeType(String val, String sysFormKey, String plugin) {
        this.val = val;
        this.sysFormKey = sysFormKey;
        this.plugin = plugin;
    }

    public String getVal() {
        return val;
    }

    public String getPlugin(){
        return plugin;
    }

    public static IntegrationSchemeType getTypeByVal(final String val){
        if(CUSTOM.getVal().equals(val)){
            return CUSTOM;
        }
        if(GL.getVal().equals(val)){
            return GL;
        }
        if(BCM.getVal().equals(val)){
            return BCM;
        }
        if(EB.getVal().equals(val)){
            return EB;
        }
        // Because of this fallback, callers cannot tell an explicit "1" apart from an unrecognized
        // code.
        return IntegrationSchemeType.CUSTOM;
    }

    public String getSysFormKey(){
        return sysFormKey;
    }
}
