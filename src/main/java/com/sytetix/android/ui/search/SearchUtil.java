/*
 * Static helpers that sort directory users by their location assignments under a role. One counts
 * a node's location assignments whose role display name equals the node's tag. The other two build
 * a separate DirectoryNode for each matching assignment, each holding that single assignment and
 * tagged with the search text. The result is one list entry per location.
 */
package com.sytetix.android.ui.search;

import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.protocol.vap.datamodel.Assignment;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.User;

import java.util.ArrayList;
import java.util.List;

public class SearchUtil
{
	private SearchUtil()
	{

	}

	/**
	 * Example: four role assignments, two of them on locations whose role name equals the tag,
	 * returns 2. The list is gathered only for its size.
	 */
	public static int fetchRoleAssignments(final DirectoryNode aNode)
	{
		final List<Assignment> somelocations = new ArrayList<Assignment>();
		final List<Assignment> assignments = aNode.getAssignmentsWithRole();
		for (final Assignment assignment : assignments)
		{
			if (assignment.getTarget().isLocation() && aNode.getTag().equals(assignment.getRole().getDisplayName()))
			{
				somelocations.add(assignment);
			}
		}
		return somelocations.size();
	}

	/**
	 * A null assignment list gives an empty result. Example: a node with location assignments
	 * under roles "A", "A" and "B", searched with "A", yields two nodes.
	 */
	public static List<DirectoryNode> fetchNodesForEachLocation(final DirectoryNode aNode, final String aSearchText)
	{
		final List<Assignment> assignments = aNode.getAssignmentsWithRole();
		final List<DirectoryNode> singleNodes = new ArrayList<DirectoryNode>();
		if (assignments != null)
		{
			for (final Assignment assignment : assignments)
			{
				if (assignment.getTarget().isLocation() && aSearchText.equals(assignment.getRole().getDisplayName()))
				{
					final List<Assignment> nodeAssignments = new ArrayList<Assignment>();
					nodeAssignments.add(assignment);
					// Each copy carries exactly one assignment, so each location becomes its own
					// entry.
					final DirectoryNode node = new DirectoryNode(aNode, "");
					node.setAssignments(nodeAssignments);
					node.setTagInfo(aSearchText);
					singleNodes.add(node);
				}
			}
		}
		return singleNodes;
	}

	/**
	 * The role node's display name is the text to match. A null display name, or a node that is
	 * not a role or has no children, returns an empty list.
	 */
	public static List<DirectoryNode> fetchNodesForEachLocationInEachChildren(final DirectoryNode dirNode)
	{
		final List<DirectoryNode> userNodes = new ArrayList<DirectoryNode>();
		final String searchText = dirNode.getDisplayName();
		if (searchText == null)
			return userNodes;

		if (dirNode.isRole() && dirNode.getChildren() != null)
		{
			for (final User user : dirNode.getChildren())
			{
				// Users without non-person assignments are skipped before their role assignments
				// are read.
				if (user.hasNonPersonAssignments())
				{
					for (final Assignment assignment : user.getAssignmentsWithRole())
					{
						if (assignment.getTarget().isLocation() && searchText.equals(assignment.getRole().getDisplayName()))
						{
							final List<Assignment> assignments = new ArrayList<Assignment>();
							assignments.add(assignment);
							final DirectoryObject location = assignment.getTarget();
							if (location != null && location.getDisplayName() != null && location.getLowerCaseUsDisplayName() == null)
							{
								location.setDisplayName(location.getDisplayName());
							}
							// The new node wraps the child user, not the role node, so each entry
							// stands for one user at one location.
							final DirectoryNode node = new DirectoryNode(user, "");
							node.setAssignments(assignments);
							node.setTagInfo(searchText);
							userNodes.add(node);
						}
					}
				}
			}
		}
		return userNodes;
	}
}
