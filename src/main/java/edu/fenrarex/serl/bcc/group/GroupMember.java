/*
 * Holds one method's membership in a group: class name, method string, use count and an optional
 * Group. Equality and hashing use only the class and method name. Setting a use count also offers
 * it to the group, which keeps the largest value it sees.
 */
package edu.fenrarex.serl.bcc.group;

public class GroupMember {
	
	private String fqcn;
	private String methodName;
	private double useCount;
	private Group group = null;
	
	public GroupMember() {
		useCount = 0.0;
	}

	/**
	 * @return the methodName
	 */
	public String getMethodName() {
		return methodName;
	}

	/**
	 * @param methodName the methodName to set
	 */
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	/**
	 * @return the useCount
	 */
	public double getUseCount() {
		return useCount;
	}

	/**
	 * @param useCount the useCount to set
	 */
	public void setUseCount(double useCount) {
		this.useCount = useCount;
		// Only reaches a group that is already set; a group set after this call does not receive
		// the count.
		if(group != null) {
			group.setUseCount(useCount);
		}
	}

	public String getFqcn() {
		return fqcn;
	}
	
	/**
	 * Joins the two parts with a dot. For example, "a.B" and "m(int)" give "a.B.m(int)". Returns
	 * null if either part is unset.
	 */
	public String getFqmn() {
		if(fqcn == null || methodName == null) {
			return null;
		}
		return new StringBuffer().append(fqcn).append(".").append(methodName).
			toString();
	}

	public void setFqcn(String fqcn) {
		this.fqcn = fqcn;
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}	
	
	public boolean equals(Object o) {
		if(o == null) {
			return false;
		}
		
		if(!(o instanceof GroupMember)) {
			return false;
		}
		
		GroupMember other = (GroupMember) o;
		
		if((methodName == null ? other.methodName == null : methodName.equals(other.methodName)) &&
				(fqcn == null ? other.fqcn == null : fqcn.equals(other.fqcn))) {
			return true;
		} else {
			return false;
		}
	}
	
	public int hashCode() {
		if(methodName == null || fqcn == null) {
			return 0;
		}
		// Combines the two hashes with a bitwise AND; members that are equal still get equal
		// hashes.
		return methodName.hashCode() & fqcn.hashCode();
	}
	
	/**
	 * Sorts in ascending use count. With gm1 at 5 and gm2 at 3, diff is -2, so the result is 1 and
	 * gm1 sorts after gm2. Throws if the group names differ, and both members need a non-null
	 * group.
	 */
	public static int compareMethods(GroupMember gm1, GroupMember gm2) {
		if(gm1.getGroup().getGroupName().equals(gm2.getGroup().getGroupName())) {
			double diff = gm2.getUseCount() - gm1.getUseCount();
			
			return diff > 0 ? -1 : (diff == 0) ? 0 : 1;
			
		} else {
			throw new IllegalArgumentException("Methods aren't in same group!");
		}
	}
}
