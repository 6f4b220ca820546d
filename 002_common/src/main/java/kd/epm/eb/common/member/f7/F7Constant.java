/*
 * Holds the shared keys and constants for the member F7 form. These cover page-cache keys, control
 * keys, field names of member data, show-field sets, fixed ids for variable nodes, column
 * positions and node-type codes.
 */
package kd.epm.eb.common.member.f7;

import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.common.enums.SysDimensionEnum;

public class F7Constant {

	/**
	 * Keys under which the F7 form keeps its parameters, its cached state and the cache version.
	 */
	public final static String F7_PARAMETER = "Member_F7_Param";
	public final static String F7_CACHE = "Member_F7_Cache";
	public final static String F7_CACHE_VERSION = "Member_F7_Cache_Version";

	/**
	 * Page-cache keys for remembered selections and search state in the tree, list and property
	 * views.
	 */
	public final static String NODE_CACHE_SELECT = "NODE_MEMBER_CACHE_SELECT";
	public final static String NODE_CACHE_SELECT_DT = "NODE_MEMBER_CACHE_SELECT_DT";
	public final static String LIST_CACHE_SELECT = "LIST_MEMBER_CACHE_SELECT";
	public final static String LIST_CACHE_SELECT_INDEX = "LIST_CACHE_SELECT_INDEX";
    public final static String LIST_CACHE_SEARCH = "LIST_CACHE_SEARCH";
    public final static String TREE_CACHE_SEARCH = "TREE_CACHE_SEARCH";
    public final static String PROPERTY_CACHE_SEARCH = "PROPERTY_CACHE_SEARCH";

	/**
	 * Control keys on the form; F7_VIEW_SHOW lists the view control together with its panel.
	 */
	public final static String F7_VIEW = "view";
	public final static String[] F7_VIEW_SHOW = {F7_VIEW,"viewpanel"};
	public final static String LEAF_TREE = "lefttree";
	public final static String RIGHT_TREE = "righttree";
	public final static String LEAF_TREE_PROPERTY = "treeproperty";
	public final static String LEAF_TREE_PROPERTY_AP = "tabproperty";
	public final static String CHECKBOX_SHOW_DISABLE = "cbshowdisable";
	public final static String CHECKBOX_CHILDREN = "cbchildren";
	public final static String COMBO_SHOW_TYPE = "showtype";
	public final static String COMBO_SHOW_SCOPE = "showscope";

	public final static String COMBO_SHOW_LEVEL = "level";
	public final static String CHECKBOX_EXCLUDE = "exclude";
	public final static String SEARCH_LIST = "searchlist";
	public final static String SEARCH_LIST_UP = "listup";
	public final static String SEARCH_LIST_DOWN = "listdown";
	public final static String ENTRY_LIST = "billlistap";
	public final static String ENTRY_VIEW_LIST = "viewmembers";
	/**
	 * VAR_LIST and RANGE_LIST hold the same key, "entryentity", so both name the same entry
	 * control.
	 */
	public final static String VAR_LIST = "entryentity";
	public final static String RANGE_LIST = "entryentity";
	public final static String RIGHT_F7SELECT = "rightselect";
	public final static String SEARCH_TREE = "treesearch";
	public final static String BTN_TREE_SEARCH_UP = "treeup";
	public final static String BTN_TREE_SEARCH_DOWN = "treedown";
	public final static String SEARCH_PROPERTY = "propertysearch";
	public final static String BTN_PROPERTY_SEARCH_UP = "propertyup";
	public final static String BTN_PROPERTY_SEARCH_DOWN = "propretydown";
	public final static String BTN_SUBMIT = "btn_sure";
	public final static String BTN_CANCEL = "btncancel";
	public final static String BTN_MOVE_UP = "btn_moveup";
	public final static String BTN_MOVE_DOWN = "btn_movedown";
	public final static String BTN_REMOVE = "btn_remove";
	public final static String BTN_CLEAR_SELECTED = "btn_clearselected";
	public final static String PARENT_MEMBER = "parent";
	public final static String CHECK_BOX_FLOAT = "chkfloat";
	public final static String CHECK_BOX_ADDNEW = "chkaddnew";
	public final static String BTN_DISABLE = "btn_disable";
	public final static String BTN_ENABLE = "btn_enable";

	/**
	 * Page-cache keys for the tree node data of members, variables and properties.
	 */
	public final static String CACHE_TREE_MEMBER_NODE_DATA = "CACHE_F7_TREE_MEMBER_NODE_DATA";
	public final static String CACHE_TREE_VAR_NODE_DATA = "CACHE_F7_TREE_VAR_NODE_DATA";
	public final static String CACHE_TREE_PROPERTY_NODE_DATA = "CACHE_TREE_PROPERTY_NODE_DATA";

	/**
	 * Page-cache keys for virtual tree data: nodes, the whole tree, parent data, child data and
	 * pages.
	 */
	public final static String CACHE_VIRTUAL_NODE_DATA = "CACHE_VIRTUAL_NODE_DATA";
	public final static String CACHE_VIRTUAL_TREE_DATA = "CACHE_VIRTUAL_TREE_DATA";
	public final static String CACHE_VIRTUAL_TREE_PARENT_DATA = "CACHE_VIRTUAL_TREE_PARENT_DATA";
	public final static String CACHE_VIRTUAL_TREE_CHILD_DATA = "CACHE_VIRTUAL_TREE_CHILD_DATA";
	public final static String CACHE_VIRTUAL_PAGE_DATA = "CACHE_VIRTUAL_PAGE_DATA";

	public final static String CACHE_TREE_ALL = "CACHE_TREE_ALL";
    public final static String CACHE_TREE_SELECTED = "CACHE_TREE_SELECTED";
    public final static String CACHE_SEARCH_TEXT = "CACHE_SEARCH_TEXT";
    public final static String CACHE_SEARCH_DATA = "CACHE_SEARCH_DATA";
    public final static String CACHE_LIST_ROW_INDEX = "CACHE_LIST_ROW_INDEX";

	/**
	 * A comma-separated field list selected for a dimension.
	 */
	public final static String DIMENSION_FIELDS = "id,name,number,membermodel,shortnumber";
    /**
     * Field names used as keys in member node data; F7TreeUtils.nodeShowType reads the number and
     * name values through these keys.
     */
    public final static String DEFAULT_FIELD_ID = "id";
	public final static String DEFAULT_FIELD_M_ID = "mid";
	public final static String DEFAULT_FIELD_NUMBER = "number";
	public final static String DEFAULT_FIELD_NAME = "name";
	public final static String DEFAULT_FIELD_MEMBER_ID = "memberid";
	public final static String DEFAULT_FIELD_PARENT_ID = "pid";
	/**
	 * A dotted path to the parent's id, unlike DEFAULT_FIELD_PARENT_ID, which is the flat field
	 * "pid".
	 */
	public final static String DEFAULT_FIELD_PARENT = "parent.id";
	public final static String DEFAULT_FIELD_SCOPE = "scope";
	public final static String DEFAULT_FIELD_LEVEL = "level";
	public final static String DEFAULT_FIELD_SCOPE_LEVEL = "scopelevel";
	public final static String DEFAULT_FIELD_ORDER = "dseq";
	public final static String DEFAULT_FIELD_ORDER_ALL = "adseq";
	public final static String DEFAULT_FIELD_VIEW_ID = "viewid";
	public final static String DEFAULT_FIELD_TYPE = "type";
	public final static String DEFAULT_FIELD_USE = "use";
	public final static String DEFAULT_SOURCE_FIELD = "membersource";
	public final static String DEFAULT_LEAF_FIELD = "isleaf";
	public final static String DEFAULT_FIELD_LONG_NUMBER = "longnumber";
	public final static String DEFAULT_FIELD_PROP_ID = "propid";
	public final static String DEFAULT_FIELD_PROP_NUMBER = "propnumber";
	public final static String DEFAULT_FIELD_PROP_NAME = "propname";
	public final static String DEFAULT_FIELD_HAS_AGG = "isagg";
	public final static String DEFAULT_FIELD_EXCLUDE = "exclude";
	public final static String DEFAULT_FIELD_STORAGE = "storagenodetail";

	public final static String DEFAULT_CAN_CHECKED = "chk";
	public final static String DEFAULT_LONG_NAME = "lna";

	/**
	 * Show-field sets that F7TreeUtils.nodeShowType chooses from: number and name by default, or
	 * only one of the two.
	 */
	public final static String[] DEFAULT_SHOW_FIELDS = new String[] {DEFAULT_FIELD_NUMBER,DEFAULT_FIELD_NAME};
	public final static String[] SHOW_NUMBER = new String[] {DEFAULT_FIELD_NUMBER};
	public final static String[] SHOW_NAME = new String[] {DEFAULT_FIELD_NAME};

	/**
	 * Fixed ids for the variable-type node, the multi-variable node and the single-variable node.
	 */
	public final static Long VAR_TYPE_ID = 1111222233334444555L;
	public final static Long MULTI_VAR_ID = 1111222233334444666L;
	public final static Long SINGLE_VAR_ID = 1111222233334444777L;
	public final static String PROPERTY_KEY = "property_";

	/**
	 * Column positions 0 to 7, in order: id, number, name, scope, type, long number, level and
	 * exclude.
	 */
	public final static int ID_INDEX = 0;
	public final static int NUMBER_INDEX = 1;
	public final static int NAME_INDEX = 2;
	public final static int SCOPE_INDEX = 3;
	public final static int TYPE_INDEX = 4;
	public final static int LONGNUMBER_INDEX = 5;
	public final static int LEVEL_INDEX = 6;
	public final static int EXCLUDE_INDEX = 7;

	/**
	 * One-letter codes that tell member, variable, property and virtual nodes apart.
	 */
	public final static String TYPE_INDEX_MEMBER = "A";
	public final static String TYPE_INDEX_VAR = "B";
	public final static String TYPE_INDEX_PROPERTY = "C";
	public final static String TYPE_INDEX_VIRTUAL = "D";

	/**
	 * Holds the numbers of the Entity and Account system dimensions, filled once when the class
	 * loads.
	 */
	public final static Set<String> SHOW_SIMPLE_NAME_DIMS = new HashSet<>();
	static {
		SHOW_SIMPLE_NAME_DIMS.add(SysDimensionEnum.Entity.getNumber());
		SHOW_SIMPLE_NAME_DIMS.add(SysDimensionEnum.Account.getNumber());
	}

	/**
	 * Holds the same two dimension numbers, but as a separate set, so changing one set leaves the
	 * other as it was.
	 */
	public final static Set<String> SHOW_NAME_DIMS = new HashSet<>();
	static {
		SHOW_NAME_DIMS.add(SysDimensionEnum.Entity.getNumber());
		SHOW_NAME_DIMS.add(SysDimensionEnum.Account.getNumber());
	}


	/**
	 * Keys for virtual F7 data and for its count.
	 */
	public  final static  String  VIRTUAL_F7_DATA = "VIRTUAL_F7_DATA";
	public  final static  String  VIRTUAL_F7_DATA_COUNT = "VIRTUAL_F7_DATA_COUNT";
}
