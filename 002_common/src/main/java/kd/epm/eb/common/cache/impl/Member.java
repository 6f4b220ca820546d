/*
 * Represents one node of a cached dimension member tree. Each node holds plain attributes, a
 * string property map for extended values, a link to its Dimension and its own list of child
 * nodes. Tree walks recurse through those children: leaf collection, level filtering, full
 * traversal, and traversal with early stop. Some getters derive their value: the child count falls
 * back to counting the subtree, the parent number is looked up through the dimension, and on the
 * budget period dimension a start date is parsed from the number and cached. Static factories
 * build members from DynamicObject rows and wire children by parent id.
 */
package kd.epm.eb.common.cache.impl;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections.CollectionUtils;

public class Member extends BaseCache {

	private static final long serialVersionUID = 7958018515876602322L;

	public Member() {
	}

	/**
	 * Binds the member to its dimension at once, so getParentNumber and getPeriodDate can look
	 * things up through it.
	 */
	public Member(Dimension dim) {
		this.setDimension(dim);
	}

	/**
	 * 是否分析成员
	 */
	private boolean analyzeMember = false;

	public boolean isAnalyzeMember() {
		return analyzeMember;
	}

	public void setAnalyzeMember(boolean analyzeMember) {
		this.analyzeMember = analyzeMember;
	}

	private String simpleName = "";

	public final String getSimpleName() {
		return simpleName;
	}

	/**
	 * Null or empty input is ignored, so the field keeps its current value, which starts as the
	 * empty string.
	 */
	public final void setSimpleName(String simpleName) {
		if (StringUtils.isNotEmpty(simpleName)) {
			this.simpleName = simpleName;
		}
	}

	private int level = 0;

	public final int getLevel() {
		return level;
	}

	public final void setLevel(int level) {
		this.level = level;
	}

	private String longNumber = null;

	public final void setLongNumber(String longNumber) {
		this.longNumber = longNumber;
	}

	public final String getLongNumber() {
		return this.longNumber;
	}

	/**
	 * Returns -1 on every call; no field backs it.
	 */
	public final int getPartIndex() {
		return -1;
	}

	private Long creator = null;

	public final Long getCreator() {
		return creator;
	}

	public final void setCreator(Long creator) {
		this.creator = creator;
	}


	private Long parentId = null;

	public final void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public final Long getParentId() {
		return parentId;
	}

	private String parentNumber = null;

	public void setParentNumber(String parentNumber) {
		this.parentNumber = parentNumber;
	}

	/**
	 * With no number set, resolves the parent through the dimension by parentId. The result is
	 * returned but not stored, so the lookup repeats on each call. With no dimension or no
	 * matching member, null is returned.
	 */
	public String getParentNumber() {
		if (parentNumber == null && getDimension() != null) {
			// 重新获取
			Member member = getDimension().getMember(getParentId());
			if (member != null) {
				return member.getNumber();
			}
		}
		return parentNumber;
	}

	private String source = null;
	private int globalSeq;

	public void setSource(String source) {
		this.source = source;
	}

	public String getSource() {
		return source;
	}

	public int getGlobalSeq() {
		return globalSeq;
	}

	public void setGlobalSeq(int globalSeq) {
		this.globalSeq = globalSeq;
	}

	private boolean enable = true;

	// ---属性字段----
	private final static String PROP_KEY_CHILDCOUNT = "childcount";
	/**
	 * Keys into the properties map; values are stored as strings, so booleans and counts are
	 * parsed on each read.
	 */
	private final static String PROP_KEY_AGG = "aggType";
	private final static String PROP_KEY_HASAGG = "hasAgg";
	private final static String PROP_KEY_HASPERIODDISTRIBUTION = "hasPeriodDistribution";

	/**
	 * A stored count wins. Otherwise iterate visits this member and every descendant, calling
	 * addOne once per visit, so a leaf gives one call and a node with two leaf children gives
	 * three. A stored value that is not an integer makes parseInt throw.
	 */
	public int getAllChildCount() {
		String propertyValue = getPropertyValue(PROP_KEY_CHILDCOUNT);
		if (propertyValue == null) {
			Count count = new Count(0);
			iterate(child -> count.addOne());
			return count.getCount();
		} else {
			return Integer.parseInt(propertyValue);
		}
	}

	/**
	 * String.valueOf of an int is never empty, so setPropertyValue always stores it rather than
	 * removing the key.
	 */
	public void setChildCount(int childCount) {
		setPropertyValue(PROP_KEY_CHILDCOUNT, String.valueOf(childCount));
	}

	public final void setAggType(String aggType) {
		setPropertyValue(PROP_KEY_AGG, aggType);
	}

	public final String getAggType() {
		return getPropertyValue(PROP_KEY_AGG);
	}

	/**
	 * Null leaves any earlier value in place. hasAgg reads false when the key is absent, since
	 * parseBoolean(null) is false.
	 */
	public final void setHasAgg(Boolean hasAgg) {
		if (hasAgg != null) {
			setPropertyValue(PROP_KEY_HASAGG, String.valueOf(hasAgg));

		}
	}

	public final boolean hasAgg() {
		return Boolean.parseBoolean(getPropertyValue(PROP_KEY_HASAGG));
	}

	public final void setHasPeriodDistribution(Boolean hasPeriodDistribution) {
		if (hasPeriodDistribution != null) {
			setPropertyValue(PROP_KEY_HASPERIODDISTRIBUTION, String.valueOf(hasPeriodDistribution));
		}
	}

	public final boolean hasPeriodDistribution() {
		return Boolean.parseBoolean(getPropertyValue(PROP_KEY_HASPERIODDISTRIBUTION));
	}

	// ----关联维度，非缓存----
	private Dimension dimension = null;

	/**
	 * The reference is shared, not copied; both clone methods hand the same Dimension object to
	 * their copies.
	 */
	public final void setDimension(Dimension dimension) {
		this.dimension = dimension;
	}

	public final Dimension getDimension() {
		return dimension;
	}

	// ----子节点，非本身的，非缓存----------
	private List<Member> children = new LinkedList<>();

	/**
	 * Set by getChildrenBySort after its first sort; while true, that method returns the list as
	 * it stands.
	 */
	private boolean isSorted = false;

	/**
	 * Takes the caller's list by reference as this member's children; a null list makes isLeaf
	 * report true.
	 */
	public final void setChildren(List<Member> children) {
		this.children = children;
	}

	private Long datasetId = null;

	/**
	 * Ids that IDUtils.isNotNull rejects are ignored, leaving the current value.
	 */
	public void setDatasetId(Long datasetId) {
		if (IDUtils.isNotNull(datasetId)) {
			this.datasetId = datasetId;
		}
	}

	public Long getDatasetId() {
		return datasetId;
	}

	// ----扩展属性------
	private static final String PROP_KEY_DATATYPE = "datatype";// 数据类型
	private static final String PROP_KEY_STORAGE = "storagetype";// 存储至
	private static final String PROP_KEY_PRESET = "preset";// 是否预置

	public final String getDatatype() {
		return getPropertyValue(PROP_KEY_DATATYPE);
	}

	public final void setDatatype(String datatype) {
		setPropertyValue(PROP_KEY_DATATYPE, datatype);
	}

	public final String getStorageType() {
		return getPropertyValue(PROP_KEY_STORAGE);
	}

	public final void setStorageType(String storageType) {
		setPropertyValue(PROP_KEY_STORAGE, storageType);
	}

	/**
	 * An absent key reads as false.
	 */
	public final boolean isPreset() {
		return Boolean.parseBoolean(getPropertyValue(PROP_KEY_PRESET));
	}

	public final void setPreset(boolean isPreset) {
		setPropertyValue(PROP_KEY_PRESET, String.valueOf(isPreset));
	}

    /** 指标 - 指标用途 */
    private static final String PROP_KEY_METRIC_USE = "metric_use";
    /**
     * 指标用途
     */
    public String getUse() {
        return getPropertyValue(PROP_KEY_METRIC_USE);
    }

    public void setUse(String use) {
        setPropertyValue(PROP_KEY_METRIC_USE, use);
    }

	// ---预算期间维上使用的----//
	// 不参与序列化
	@JSONField(serialize = false, deserialize = false)
	private Date periodDate = null;

	@JSONField(serialize = false, deserialize = false)
	public Date getPeriodDate() {
		// Works only on the budget period dimension and only until a date is cached; getDimension
		// must be non-null here. Level 1 passes year offset 0 to the 1900-based Date constructor,
		// and levels 2 to 5 parse the number.
		if (periodDate == null && SysDimensionEnum.BudgetPeriod.getNumber().equals(getDimension().getNumber())) {
			try {
				String number = getNumber();
				int level = getLevel();
				if (level == 1) {
					this.periodDate = new Date(0, 0, 1);
				} else {
					// Collects up to two digit runs: the year, then the half-year, quarter or
					// month index. Any exception is logged and leaves periodDate null, as do
					// levels above 5, so the next call tries again.
					Pattern pattern = Pattern.compile("\\d+");
					Matcher matcher = pattern.matcher(number);
					int[] numbers = new int[2];
					int i = 0;
					while (matcher.find()) {
						numbers[i++] = Integer.parseInt(matcher.group());
					}
					if (level == 2) {// 年
						// Date years are offset from 1900 and months are zero-based, hence the
						// subtractions.
						this.periodDate = new Date(numbers[0] - 1900, 0, 1);
					} else if (level == 3) {// 半年
						// Half-year n starts at month index (n-1)*6, so 1 gives 0 and 2 gives 6.
						this.periodDate = new Date(numbers[0] - 1900, (numbers[1] - 1) * 6, 1);
					} else if (level == 4) { // 季度
						// Quarter n starts at month index (n-1)*3; quarter 3 gives 6.
						this.periodDate = new Date(numbers[0] - 1900, (numbers[1] - 1) * 3, 1);
					} else if (level == 5) {
						// The second digit run is the month itself; 12 gives index 11.
						this.periodDate = new Date(numbers[0] - 1900, numbers[1] - 1, 1);
					}
				}
			} catch (Exception e) {
				ModelCacheContext.log.error("getPeriodDate", e);
			}
		}
		return periodDate;
	}

	private String auditTrailUse;

	public String getAuditTrailUse() {
		return auditTrailUse;
	}

	public void setAuditTrailUse(String auditTrailUse) {
		this.auditTrailUse = auditTrailUse;
	}
	
	// 账户方向类型
	private String accountDirection;

	public String getAccountDirection() {
		return accountDirection;
	}

	public void setAccountDirection(String accountDirection) {
		this.accountDirection = accountDirection;
	}
	// 非叶子节点是否可录入
	private boolean noLeafStorage;
	
	public boolean isNoLeafStorage() {
		return noLeafStorage;
	}

	public void setNoLeafStorage(boolean noLeafStorage) {
		this.noLeafStorage = noLeafStorage;
	}

	// ---扩展属性集合-----
	private Map<String, String> properties = null;

	/**
	 * Returns the live map, or null while no property has ever been stored.
	 */
	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	public String getPropertyValue(String propKey) {
		if (properties == null)
			return null;
		return properties.get(propKey);
	}

	// 值为空时移除该属性
	public void setPropertyValue(String propKey, String propValue) {
		// A null key is ignored without touching the map.
		if (propKey == null)
			return;
		if (StringUtils.isEmpty(propValue)) {
			if (properties != null)
				properties.remove(propKey);
			return;
		}
		// The map is created with capacity 2 only when the first non-empty value arrives, so
		// members without properties hold no map.
		if (properties == null) {
			properties = new HashMap<>(2);
		}
		properties.put(propKey, propValue);
	}

	// ----是否停用-----
	private boolean disable;

	/**
	 * Maps the disable flag to 1 or 0.
	 */
	public int disableToInt() {
		if (disable) {
			return 1;
		}
		return 0;
	}

	public boolean isDisable() {
		return disable;
	}

	public void setDisable(boolean disable) {
		this.disable = disable;
	}

	// ----方法----------
	public final List<Member> getChildrenBySort() {
		// Sorts the shared list in place by seq ascending, breaking ties by number ignoring case.
		// For example, seq 1 "B" and seq 1 "a" put "a" first. Because the sort is in place,
		// getChildren sees this order afterwards.
		if (!isSorted) {
			children.sort((o1, o2) -> {
				int seq = o1.getSeq() - o2.getSeq();
				if (seq == 0)
					return o1.getNumber().compareToIgnoreCase(o2.getNumber());
				return seq;
			});
			isSorted = true;
		}

		return children;
	}

	/**
	 * Without sorting, the list is returned in the order it was built or added.
	 */
	public final List<Member> getChildren(boolean needSort) {
		if (needSort) {
			return getChildrenBySort();
		}
		return children;
	}

	public final List<Member> getChildren() {
		return children;
	}

	/**
	 * Returns a new list without children whose number ends in "._inv"; a null children list is
	 * returned as null.
	 */
	public final List<Member> getChildrenNotWithCosmic() {
		if (children != null)
			return children.stream().filter(e -> !e.getNumber().endsWith("._inv")).collect(Collectors.toList());

		return children;
	}

	/**
	 * Applies the same filter after an optional in-place sort of the underlying list.
	 */
	public final List<Member> getChildrenNotWithCosmic(boolean needSort) {

		List<Member> children = getChildren(needSort);
		if (children != null)
			return children.stream().filter(e -> !e.getNumber().endsWith("._inv")).collect(Collectors.toList());

		return children;
	}

	/**
	 * Collects leaves depth-first in child order; a leaf member yields only itself. The result is
	 * read-only.
	 */
	public final List<Member> getLeaf() {
		List<Member> leafs = new LinkedList<>();
		if (isLeaf()) {
			leafs.add(this);
		} else {
			for (Member child : getChildren()) {
				getLeaf(child, leafs);
			}
		}
		return Collections.unmodifiableList(leafs);
	}

	/**
	 * Appends into the caller's shared accumulator; null arguments are ignored.
	 */
	private void getLeaf(Member member, List<Member> leafs) {
		if (member == null || leafs == null)
			return;

		if (member.isLeaf()) {
			leafs.add(member);
		} else {
			for (Member child : member.getChildren()) {
				getLeaf(child, leafs);
			}
		}
	}

	/**
	 * Appends only when the member's parentId equals this id; members with another or no parentId
	 * are dropped silently. Duplicates are not checked, and getId must be non-null.
	 */
	public void addChild(Member member) {
		if (member == null || member.getParentId() == null)
			return;

		if (getId().compareTo(member.getParentId()) == 0) {
			if (children == null) {
				children = new LinkedList<>();
			}
			children.add(member);
		}

	}

	/**
	 * A null or empty children list counts as a leaf.
	 */
	public boolean isLeaf() {
		return children == null || children.isEmpty();
	}

	/**
	 * Pre-order: this member, then each child's subtree in list order; the result is read-only.
	 */
	public List<Member> getAllMembers() {
		List<Member> members = new LinkedList<>();
		members.add(this);

		if (children != null && !children.isEmpty()) {
			for (Member child : children) {
				members.addAll(child.getAllMembers());
			}
		}
		return Collections.unmodifiableList(members);
	}

	/**
	 * Keeps this member and the descendants whose stored level is at most the given one, in
	 * pre-order; a node at the given level is kept but its subtree is not walked. For example,
	 * with a root at level 1 and level=2, it returns the root and its level-2 children but no
	 * grandchildren. Unlike the no-argument form, the list is mutable.
	 */
	public List<Member> getAllMembers(int level) {
		List<Member> members = new LinkedList<>();
		if (getLevel() < level) {
			members.add(this);

			if (children != null && !children.isEmpty()) {
				for (Member child : children) {
					members.addAll(child.getAllMembers(level));
				}
			}
		} else if (getLevel() == level) {
			members.add(this);
		}
		return members;
	}

	/**
	 * Returns only members exactly at the level; shallower ones are walked through but not added.
	 * A root at level 1 with level=3 yields just its grandchildren.
	 */
	public List<Member> getLevelMembers(int level) {
		List<Member> members = new LinkedList<>();
		if (getLevel() < level) {
			if (children != null && !children.isEmpty()) {
				for (Member child : children) {
					members.addAll(child.getLevelMembers(level));
				}
			}
		} else if (getLevel() == level) {
			members.add(this);
		}
		return members;
	}

	/** 克隆，含子孙节点 */
	public Object clone() {
		// Copies longNumber, parentId, aggType and dimension onto the clone. The properties map is
		// rebuilt as a new HashMap from this member's entries.
		Member clone = (Member) super.clone();
		clone.setLongNumber(getLongNumber());

		clone.setParentId(getParentId());

		clone.setAggType(getAggType());
		if (getProperties() != null)
			clone.setProperties(new HashMap<>(getProperties()));

		// 多个成员关联的维度为同一个对象
		clone.setDimension(getDimension());

		// Each child is cloned recursively into a new list, so the whole subtree is duplicated
		// while all copies share one Dimension.
		if (getChildren() != null) {

			List<Member> children = new LinkedList<>();
			for (Member child : getChildren()) {
				children.add((Member) child.clone());
			}

			clone.setChildren(children);
		}

		return clone;
	}

	/** 克隆，不含子孙节点 */
	public Member cloneNoChild() {
		// Same copying as clone, but the copy gets a new empty list and so reads as a leaf.
		Member clone = (Member) super.clone();
		clone.setLongNumber(getLongNumber());

		clone.setParentId(getParentId());

		clone.setAggType(getAggType());
		if (getProperties() != null)
			clone.setProperties(new HashMap<>(getProperties()));

		clone.setChildren(new LinkedList<>());

		// 维度为同一个对象
		clone.setDimension(getDimension());

		return clone;
	}

	@Override
	public int hashCode() {
		// 对于用作哈希散列的关键性属性，不可以在它被插入哈希散列容器之后，
		// 在人为改动其属性，否则，会修改其hashCode,会导致哈希散列容器中发生变化
		return Objects.hash(getId(), getNumber(), getDimension().getId());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (obj instanceof Member) {
			Member o = (Member) obj;
			return getId().compareTo(o.getId()) == 0 && getNumber().equals(o.getNumber())
					&& getDimension().getId().equals(o.getDimension().getId());
		}
		return false;
	}

	/**
	 * Builds flat members from the rows, reading parent as either a DynamicObject or a Long, and
	 * reading storage type only for accounts. Null or empty input returns an empty mutable list.
	 */
	public static List<Member> of(List<DynamicObject> memberObjs, boolean isAccount) {
		List<Member> members = new ArrayList<>(16);
		if (CollectionUtils.isEmpty(memberObjs)) {
			return members;
		}
		for (DynamicObject memberObj : memberObjs) {
			Member member = new Member();
			member.setId(memberObj.getLong("id"));
			member.setNumber(memberObj.getString("number"));
			member.setSeq(memberObj.getInt("dseq"));
			member.setAggType(memberObj.getString("aggoprt"));

			Object parent = memberObj.get("parent");
			if (parent instanceof DynamicObject) {
				member.setParentId(((DynamicObject)parent).getLong("id"));
			} else if (parent instanceof Long) {
				member.setParentId((Long) parent);
			}

			if (isAccount) {
				member.setStorageType(memberObj.getString("storagetype"));
			}
			members.add(member);
		}
		// Scans the whole batch for each member, so wiring costs n squared. Rows id 1, parent 1,
		// parent 1 give the first member the other two as children, in input order. Every member
		// gets a new list, even an empty one.
		for (Member member : members) {
			member.setChildren(members.stream().filter(p -> member.getId().equals(p.getParentId())).collect(Collectors.toList()));
		}
		return members;
	}

	/**
	 * Builds one member and, unless the row says isleaf, its direct children from the given
	 * collection. Children carry only id, number, seq and agg type, with no parentId, dimension or
	 * grandchildren. A null row returns null; children must be non-null when the row is not a
	 * leaf.
	 */
	public static Member of(DynamicObject memberObj, Collection<DynamicObject> children) {
		if (memberObj == null) {
			return null;
		}
		Member member = new Member();
		member.setId(memberObj.getLong("id"));
		member.setNumber(memberObj.getString("number"));
		member.setSeq(memberObj.getInt("dseq"));
		// A row type without aggoprt falls back to the ADD sign. Storage type is set only when the
		// field exists and is not blank.
		if (memberObj.getDynamicObjectType().getProperties().containsKey("aggoprt")) {
			member.setAggType(memberObj.getString("aggoprt"));
		} else {
			member.setAggType(AggOprtEnum.ADD.getSign());
		}
		if (memberObj.getDynamicObjectType().getProperties().containsKey("storagetype")
				&& org.apache.commons.lang.StringUtils.isNotBlank(memberObj.getString("storagetype"))) {
			member.setStorageType(memberObj.getString("storagetype"));
		}
		if (!memberObj.getBoolean("isleaf")) {
			List<Member> mems = new ArrayList<>(children.size());
			boolean hasAggoprt = false;
			// Whether children carry aggoprt is decided from the first child's type alone and
			// applied to all of them.
			if (!children.isEmpty()) {
				hasAggoprt = children.iterator().next().getDynamicObjectType().getProperties()
						.containsKey("aggoprt");
			}

			for (DynamicObject dynamicObject : children) {
				Member mem = new Member();
				mem.setId(dynamicObject.getLong("id"));
				mem.setNumber(dynamicObject.getString("number"));
				mem.setSeq(dynamicObject.getInt("dseq"));
				if (hasAggoprt) {
					mem.setAggType(dynamicObject.getString("aggoprt"));
				} else {
					mem.setAggType(AggOprtEnum.ADD.getSign());
				}
				mems.add(mem);
			}
			member.setChildren(mems);
		}
		return member;
	}

	/**
	 * 迭代调用所有节点，一次迭代，再递归子节点；回调返回false时终止
	 */
	public boolean iterateAll(Function<Member, Boolean> callback) {
		// Pre-order. Once any callback returns false, the walk stops and false passes up through
		// every ancestor call; a null callback result makes unboxing throw.
		if (callback.apply(this)) {
			if (!getChildren().isEmpty()) {
				for (Member child : getChildren()) {
					if (!child.iterateAll(callback)) {
						return false;
					}
				}
			}

		} else {
			return false;
		}

		return true;
	}

	/**
	 * 迭代，全调用
	 */
	public void iterate(Consumer<Member> callback) {
		// Pre-order over this member and all descendants, with no early stop.
		callback.accept(this);
		if (!getChildren().isEmpty()) {
			for (Member child : getChildren()) {
				child.iterate(callback);
			}
		}
	}

	/**
	 * Long显示名称
	 */
	@JSONField(serialize = false, deserialize = false)
	public String getLongName(List<Member> parents) {
		// Joins the given parents' names, in list order, with this name using underscores; parents
		// P and Q with this member R give "P_Q_R".
		StringBuilder lna = new StringBuilder();

		if (parents != null && !parents.isEmpty()) {
			for (Member parent : parents) {
				lna.append(parent.getName()).append('_');
			}
		}

		lna.append(getName());

		return lna.toString();
	}

	/**
	 * 迭代调用所有后代节点，不含根节点
	 */
	public void iterateNoRoot(Consumer<Member> callback) {
		// Visits descendants pre-order, each child before its own subtree; this member itself is
		// never passed to the callback.
		if (!getChildren().isEmpty()) {
			for (Member child : getChildren()) {
				callback.accept(child);
				child.iterateNoRoot(callback);
			}
		}
	}

	/**
	 * The enable flag is kept apart from disable; the two are set separately.
	 */
	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

}
