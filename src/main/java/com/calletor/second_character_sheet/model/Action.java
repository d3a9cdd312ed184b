/*
 * Models rule elements as a small class tree rooted at Action, where each node carries a numeric
 * kind and a label. Requirements nodes form a condition tree through their children list, and
 * newRequirements is the factory that gives them kind 101 and a list to hold those children.
 * IfThenElse starts from such a root and attaches further conditions to it. FeatList, ActionList
 * and Statblock are data carriers for other actions, and FeatList can also look up one of its
 * feats by name.
 */
package com.calletor.second_character_sheet.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Action {
	public static final int ACTION_IF_THEN_ELSE = 20;
	public int kind = 0;
	public String label = "";

	public static class Requirements extends Action{
		public String operator;
		public Check first;
		public Check second;
		public List<Requirements> children;
		public String requirementText;

		/**
		 * Does nothing when children is null, which is the state of a Requirements built with the
		 * plain constructor instead of newRequirements.
		 */
		public void addChild(Requirements child)
		{
			if ( children != null)
				children.add(child);
		}
	}

	public static class Check extends Action{

		int code = -2222;
		String text = "";
	}

	public static class FeatList extends Action
	{
		public String description = "";

		public int minLevel = 0;
		public int maxLevel = 0;
		public boolean hidden = false;
		public boolean required = false;
		public boolean disabled = false;

		public String summary = "";
		public List<Feat2> feats = new ArrayList<>();
		public List<Action> steps = new ArrayList<>();
		public List<String> options = new ArrayList<>();
		public boolean enabled = false;

		/**
		 * Scans the feats in order and returns the first one whose name matches ignoring case. A
		 * null name, a null list or no match gives null.
		 */
		public Feat2 findFeat( String name)
		{
			if ( name != null && feats != null)
			{
				for(Feat2 aFeat : feats)
				{
					if ( aFeat.name.equalsIgnoreCase(name) )
						return aFeat;
				}
			}
			return null;
		}
	}
	public static class ActionList extends Action
	{
		/**
		 * Defaults to an immutable empty list, so a caller must assign its own list before adding
		 * members.
		 */
		public List<Action> members = Collections.emptyList();
	}
	public static class Statblock  extends Action
	{
		public int rank = 0;
		public int minRank = -1;
		public int maxRank = -1;
		public int bonus = 0;
		public int penalty = 0;
		public int extra = 0;
		public String summary = "";
		public String notes = "";
		public String source = "";
		public String reference = "";
		public String choice = "";
		public int minValue = -1;
		public int maxValue = -1;
		public boolean prereqWaived = false;
		public boolean flagB = false;
		public boolean flagC = false;
		public boolean flagD = false;
		public boolean flagE = false;
		public int count = 0;
		public List<String> choices = Collections.emptyList();

		public Statblock()
		{
			super();
			choices = Collections.emptyList();
		}
		/**
		 * Sets kind and label directly. Both constructors leave choices as the immutable empty
		 * list.
		 */
		public Statblock( int aKind, String aLabel)
		{
			choices = Collections.emptyList();
			this.kind = aKind;
			this.label = aLabel;
		}

		public int getRank()
		{
			return rank;
		}
	}

	/**
	 * Use this instead of the constructor so that addChild and addCondition have a mutable list to
	 * add to.
	 */
	public static Requirements newRequirements()
	{
		Requirements incoming = new Requirements();
		incoming.kind = 101;
		incoming.children = new ArrayList<Requirements>();
		
		return incoming;
	}
	public static class IfThenElse extends Action
	{
		Requirements condition;
		List<Action> thenBranch;
		List<Action> elseBranch;

		public IfThenElse()
		{
			super();
			kind = ACTION_IF_THEN_ELSE;
			label = "ifthenelse";
			condition = newRequirements();
			thenBranch = new ArrayList<>();
			elseBranch = new ArrayList<Action>();
		}
		/**
		 * Appends incoming as a child of the root condition. It is skipped only if condition or
		 * its children were later set to null.
		 */
		public void addCondition( Requirements incoming)
		{
			if ( condition != null && condition.children != null)
				condition.children.add( incoming);
		}		
	}
}
