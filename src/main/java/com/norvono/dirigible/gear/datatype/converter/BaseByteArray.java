package com.norvono.dirigible.gear.datatype.converter;

public class BaseByteArray {



	/**
	 * Returns the first index of sourceBytes inside targetBytes, or -1 if either is null or
	 * nothing matches.
	 */
	public static int indexOf(byte[] targetBytes, byte[] sourceBytes) throws Exception{
		int position = -1;
		if(targetBytes!=null && sourceBytes!=null){
			byte[] tempTarget = new byte[targetBytes.length];
			System.arraycopy(targetBytes, 0, tempTarget, 0, targetBytes.length);
			byte[] tempSource = new byte[sourceBytes.length];
			System.arraycopy(sourceBytes, 0, tempSource, 0, sourceBytes.length);
			// Returns -1 when the pattern is longer than the target; one as long is found when
			// the whole array matches.
			if(tempSource==null || tempTarget.length<tempSource.length){
				return position;
			}
			// Upper bound keeps i+j inside the target; e.g. target length 5, pattern 2 tries i =
			// 0..3.
			for(int i=0; i<=tempTarget.length-tempSource.length; i++){
				if(tempTarget[i]!=tempSource[0]) continue;
				boolean isFound = true;
				for(int j=1; j<tempSource.length; j++){
					if(tempTarget[i+j]!=tempSource[j]){
						isFound = false;
						break;
					}
				}

				if(isFound){
					position = i;
					return position;
				}
			}
		}
		return position;
	}

	public static int lastIndexOf(byte[] targetBytes, byte[] sourceBytes) throws Exception{
		int position = -1;
		if(targetBytes!=null && sourceBytes!=null){
			byte[] tempTarget = new byte[targetBytes.length];
			System.arraycopy(targetBytes, 0, tempTarget, 0, targetBytes.length);
			byte[] tempSource = new byte[sourceBytes.length];
			System.arraycopy(sourceBytes, 0, tempSource, 0, sourceBytes.length);
			int index = 0;
			// offset of tempTarget within the original array
			int offset = 0;
			// Each pass searches the bytes after the start of the last match, so overlapping
			// matches are found too; offset maps the local index back to the original array.
			while((index = indexOf(tempTarget, tempSource))>=0){
				position = offset+index;
				// A match at the last byte leaves nothing to search, so the loop stops instead
				// of slicing an empty tail.
				if(index+1<tempTarget.length){
					offset += index+1;
					tempTarget = subbytes(tempTarget, index+1);
				} else {
					break;
				}
			}
		}
		return position;
	}

	/**
	 * Slices from beginIndex to the end; a negative beginIndex yields a full copy, and null input
	 * yields null.
	 */
	public static byte[] subbytes(byte[] targetBytes, int beginIndex) throws Exception{
		if(targetBytes!=null){
			byte[] tempTarget = new byte[targetBytes.length];
			System.arraycopy(targetBytes, 0, tempTarget, 0, targetBytes.length);
			if(beginIndex>=0){
				return subbytes(tempTarget, beginIndex, tempTarget.length);
			} else {
				return tempTarget;
			}
		}
		return null;
	}

	public static byte[] subbytes(byte[] targetBytes, int beginIndex, int endIndex) throws Exception{
		if(targetBytes!=null){
			byte[] tempTarget = new byte[targetBytes.length];
			System.arraycopy(targetBytes, 0, tempTarget, 0, targetBytes.length);
			// Out-of-range or empty ranges return a full copy rather than throwing, so callers
			// cannot tell a bad range from a whole-array slice.
			if(beginIndex>=0 && endIndex>0 && endIndex>beginIndex && endIndex<=targetBytes.length){
				byte[] dstBytes = new byte[endIndex-beginIndex];
				System.arraycopy(tempTarget, beginIndex, dstBytes, 0, endIndex-beginIndex);
				return dstBytes;
			} else {
				return tempTarget;
			}
		}
		return null;
	}
}
