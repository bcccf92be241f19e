package edu.fenrarex.serl.bcc.group;

/**
 * Represents a group of methods
 * 
 */
public class Group {

	private String groupName = "";
	private double useCount = 0;
	private String smallest = null;
	private String targetType;
	
	/**
	 * @return the groupName
	 */
	public String getGroupName() {
		return groupName;
	}
	/**
	 * @param groupName the groupName to set
	 */
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	/**
	 * @return the useCount
	 */
	public double getUseCount() {
		return useCount;
	}
	/**
	 * @param useCount the useCount to set (set to the maximum of the current value and the argument).
	 */
	public void setUseCount(double useCount) {
		if(this.useCount < useCount) {
			this.useCount = useCount;
		}
	}	
	
	public int hashCode() {
		return groupName.hashCode();
	}
	
	public boolean equals(Object o) {
		if(!(o instanceof Group)) {
			return false;
		}
		
		Group other = (Group) o;
		
		// Equality depends only on the name; a null name would make hashCode throw.
		return groupName == null ? other.groupName == null : groupName.equals(other.groupName);
	}
	
	public static int compareGroups(Group group1, Group group2) {
		double diff = group2.getUseCount() - group1.getUseCount();
		// Only the sign of the difference counts, so use counts less than 1 apart still differ.
		return (int) Math.signum(-diff);
	}
	public String getSmallest() {
		return smallest;
	}
	public void setSmallest(String targetType, String smallest) {
		// Keeps the lexicographically smallest name offered, with its target type; a tie keeps the
		// first one.
		if((this.smallest == null) || this.smallest.compareTo(smallest) > 0) {
			this.smallest = smallest;
			this.targetType = targetType;
		}
	}
	public String getTargetType() {
		return targetType;
	}
	
	
}
