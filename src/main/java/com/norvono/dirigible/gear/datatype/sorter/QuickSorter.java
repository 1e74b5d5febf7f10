/*
 * Sorts an array in place into ascending order with an iterative quicksort. Pending ranges are
 * kept as StackItem bounds in a fixed-size stack instead of in recursion. Every element must be a
 * String holding an int, because each comparison parses both sides with Integer.parseInt before
 * calling compare.
 */
package com.norvono.dirigible.gear.datatype.sorter;

import java.util.List;

public class QuickSorter extends Sorter
{
	private class StackItem 
	{
		public int left;
		public int right;
	}
	
	public void sort(Object[] list, boolean reverse)
	{
		int top = 0;
		int ii, jj, kk, pp;
		int msu, lsu, middle;
		// Slot 0 is never written, because top is incremented before each push; top == 0 therefore
		// means no saved ranges remain.
		StackItem stack[] = new StackItem[32];
		for(int i=0; i<32; i++)
		{
			stack[i] = new StackItem();
		}
		
		int lowerLimit = 0;
		int upperLimit = list.length - 1;
		
		while( true )
		{
			if ( upperLimit > lowerLimit )
			{
				// Ranges of more than 8 elements use median-of-three pivoting; smaller ones
				// partition directly with the last element as pivot.
				if ( upperLimit - lowerLimit > 7 )
				{
					// median of three pivot selection
					middle = ( lowerLimit + upperLimit ) / 2;
					

					Object temp = null;
					// These three swaps put the lower, middle and upper elements in order. For
					// "5", "1", "9" the first swap gives "1", "5", "9" and the other two do
					// nothing, so 5 becomes the pivot.
					if(compare(Integer.parseInt((String)list[middle]),Integer.parseInt((String)list[lowerLimit])) == -1)
					{
						temp = list[middle];
						list[middle] = list[lowerLimit];
						list[lowerLimit] = temp;
					}
					
					if ( compare(Integer.parseInt((String)list[upperLimit]),Integer.parseInt((String)list[lowerLimit])) == -1)
					{
						temp = list[upperLimit];
						list[upperLimit] = list[lowerLimit];
						list[lowerLimit] = temp;
					}
					
					if ( compare(Integer.parseInt((String)list[upperLimit]),Integer.parseInt((String)list[middle])) == -1)
					{
						temp = list[middle];
						list[middle] = list[upperLimit];
						list[upperLimit] = temp;
					}
					
					// The median is moved to upperLimit - 1 to serve as the pivot. The scans then
					// start one step inside each end, because lowerLimit and upperLimit already
					// hold values on the correct sides.
					pp = upperLimit - 1;
					temp = list[middle];
					list[middle] = list[pp];
					list[pp] = temp;
					
					ii = lowerLimit+1;
					jj = upperLimit-2;
					kk = pp;
				}
				else
				{
					ii = lowerLimit;
					jj = upperLimit-1;
					kk = upperLimit;
				}
				
				// ii moves right past values below the pivot and jj moves left past values above
				// it. Each out-of-place pair is swapped, and the loop stops once the two indices
				// meet.
				for( ; ; )
				{
					while ( compare(Integer.parseInt((String)list[ii]),Integer.parseInt((String)list[kk])) == -1 && ii < upperLimit ) ii++;
					while ( compare(Integer.parseInt((String)list[kk]),Integer.parseInt((String)list[jj])) == -1 && jj > lowerLimit ) jj--;
					if ( ii >= jj ) break ;
					
					Object temp = list[ii];
					list[ii] = list[jj];
					list[jj] = temp;
					if ( ii < upperLimit ) ii++;
					if ( jj > lowerLimit ) jj--;
				}
				
				// Swapping the pivot into ii puts it in its final place. lsu and msu count the
				// elements to its left and to its right.
				Object temp = list[ii];
				list[ii] = list[kk];
				list[kk] = temp;
				lsu = ii - lowerLimit;
				msu = upperLimit - ii;
				// push the larger partition, continue with the smaller one
				if ( lsu > msu )
				{
					// The larger side is saved and the loop goes on with the smaller one, which
					// keeps the stack shallow. A side of one element is already sorted, so it is
					// not pushed.
					if( lsu != 1 )
					{
						if( ++top == 32 ) 
						{ 
							System.out.println( "stack overflow." ); 
							return; 
						} 
						stack[top].left = lowerLimit;
						stack[top].right = ii - 1; 
					} 
					
					if ( msu != 0 )
					{
						lowerLimit = ii+1;
						continue;
					}
				}
				else
				{
					if( msu != 1 )
					{
						if( ++top == 32 ) 
						{ 
							System.out.println( "stack overflow." ); 
							return; 
						} 
						stack[top].left  = ii+1; 
						stack[top].right = upperLimit; 
					} 
					
					if( lsu != 0 )
					{
						upperLimit = ii-1;
						continue;
					}
				}
			}
			
			// When the current range needs no more work, the next saved range is popped; the sort
			// ends once the stack is empty.
			if( top == 0 ) break;
			
			lowerLimit = stack[top].left;
			upperLimit = stack[top].right;
			--top; 
		}
	}
	
	public int compare(int a, int b)
	{
		if(a < b)
		{
			return -1;
		}
		else if (a > b)
		{
			return 1;
		}
		return 0;
	}

	public int find(List list, Object element) {
		return 0;
	}
}
