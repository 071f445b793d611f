/*
 * Keeps a growable list of ints in an array whose first size slots are in use. Through
 * RangeComparator it lets other code compare and swap entries by index, so the list can be
 * reordered in place.
 */
package prirono.util;

import prirono.collections.util.Comparators;

public final class IntList implements RangeComparator
{
	private int[] list;
	private int size = 0;

	public IntList(int initialCapacity)
	{
		list = new int[initialCapacity];
	}

	private void grow(final int newCapacity)
	{
		int[] bigger = new int[newCapacity];
		System.arraycopy(list, 0, bigger, 0, size);
		list = bigger;
	}

	private void growIfFull()
	{
		// The list grows by half when it is full. The floor of 2 handles capacities 0 and 1, where
		// half again would not grow the array: 1 * 3 / 2 is 1.
		if (size == list.length)
			grow(Math.max(list.length * 3 / 2, 2));
	}

	public void trimToSize()
	{
		// Cuts the array down to exactly size slots, so the next add has to grow it again.
		int[] smaller = new int[size];
		System.arraycopy(list, 0, smaller, 0, size);
		list = smaller;
	}

	public void add(int x)
	{
		growIfFull();
		list[size++] = x;
	}

	public int get(int n)
	{
		// n must be below size, because slots past it hold no added value.
		return list[n];
	}

	@Override
	public void onRange(int start, int end)
	{
		// Swaps the entries at the two indexes.
		int t = list[start];
		list[start] = list[end];
		list[end] = t;
	}

	@Override
	public int compareRanges(int start, int end)
	{
		return Comparators.compareInts(list[start], list[end]);
	}

	/**
	 * @param ascending check for ascending rather than descending order
	 * @param unsigned compare the ints as unsigned values
	 * @return is this {@link IntList} sorted?
	 */
	public boolean isSorted(boolean ascending, boolean unsigned)
	{
		if (ascending)
		{
			if (unsigned)
			{
				for (int i = 1; i < size; i++)
				{
					// In unsigned order -1 (all bits set) is above every other value. So [1, -1]
					// counts as ascending here but not in signed order.
					if (MathUtil.isGreaterUnsigned(list[i - 1], list[i]))
						return false;
				}
			}
			else
			{
				for (int i = 1; i < size; i++)
				{
					if (list[i - 1] > list[i])
						return false;
				}
			}
		}
		else
		{
			if (unsigned)
			{
				for (int i = 1; i < size; i++)
				{
					if (MathUtil.isLessUnsigned(list[i - 1], list[i]))
						return false;
				}
			}
			else
			{
				for (int i = 1; i < size; i++)
				{
					if (list[i - 1] < list[i])
						return false;
				}
			}
		}
		// A list with zero or one entries counts as sorted in either order.
		return true;
	}

	@Override
	public String toString()
	{
		// Passes only the used range from 0 to size, so spare capacity is left out.
		return StringUtil.intsToString(list, 0, size);
	}
}
