/*
 * Runs lists of actions through a RuleEngine using a stack of frames, each holding a list and the
 * index of its next action. push puts a list on top, and run keeps stepping through the top frame
 * until step returns false. The running flag makes a nested run return at once, so a list pushed
 * during applyRule is executed by the outer loop.
 */
package com.calletor.second_character_sheet.model;

import java.util.List;
import java.util.Stack;

public class Sequencer {
		public static class Frame  {

			List<Action> actions;
			int index;

			public Frame() {
				actions = null;
				index = 0;
			}

			public Frame(List<Action> list) {
				actions = list;
				index = 0;
			}

		}

		Stack<Frame> frames = new Stack<Frame>();
		RuleEngine engine;
		boolean running = false;

		public Sequencer(RuleEngine engine) {
			super();
			this.engine = engine;
		}
		/**
		 * Pops frames that are null, have no list, or are past their end, then retries. A negative
		 * index pops and continues. Otherwise it applies one action and advances the index. A
		 * false result from applyRule stops run and leaves the remaining actions stacked for a
		 * later run.
		 */
		private boolean step(){

			if (frames != null && frames.size() > 0)
			{
				Frame current = null;

				current = frames.peek();

				if (current == null || current.actions == null || current.index >= current.actions.size())
				{
					frames.pop();
					return step();
				}

				if (current.index < 0)
				{
					frames.pop();
					return true;
				}

				Action act = current.actions.get(current.index);
				boolean response = engine.applyRule(act);
				current.index++;
				return response;
			}
			return false;

		}
		
		public void clear()
		{
			frames.clear();
		}

		public boolean isEmpty()
		{
			return frames.isEmpty();
		}

		public void run()
		{
			if (running)
				return;

			running = true;
			while ( step())
				;

			running = false;
		}

		public void push(List<Action> originalSteps) {
			frames.push( new Frame(originalSteps) );
		}
	}
