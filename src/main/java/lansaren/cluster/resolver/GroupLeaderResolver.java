/*
 * Declares one lookup that maps an int group and a long timestamp to a long result.
 */
package lansaren.cluster.resolver;

public interface GroupLeaderResolver {
    long getGroupLeader (int group, long timestamp);
}
