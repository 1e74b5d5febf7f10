/*
 * Base class for XML-backed data sources: it locates a resource file, filters and pages parsed
 * records, builds DOM elements from parameters, and walks supersede chains. Records are Object[]
 * rows whose slots follow the field-name array, with slot 0 as identifier. search turns SORTKEY
 * names into field positions and re-sorts a copy of the rows. isMatch then runs in two passes, one
 * counting matches and one collecting the requested page. getSort, getHistory and getCurrent find
 * a first row with getListStart and expect rows ordered so that equal keys are adjacent.
 */
package com.norvono.dirigible.hold.xml;

import com.norvono.dirigible.gear.exception.BaseException;
import com.norvono.dirigible.gear.file.properties.Environment;
import com.norvono.dirigible.hold.BaseData;
import com.norvono.dirigible.instrument.DataBase;
import com.norvono.dirigible.instrument.comparator.UniversalComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 数据基类。
 * 
 */
public abstract class XMLData
	extends BaseData {

	/** 数据包 */
	public static final String BUDDLE = "buddle" ;
	
	/** 资源标签 */
	public static final String RESOURCE = "resource" ;
	
	/**
	 * 返回数据源所在文件。
	 * @param bundle 所属数据包标识
	 * @param resource 数据源标识
	 * @return 文件
	 * @throws Exception
	 */
	public File getDataResource( String bundle , String resource )
		throws Exception {
	
		// Path is application home/buddle/resource/<bundle>/<resource>.xml with the bundle
		// directory made canonical; e.g. bundle "sales" and resource "order" give
		// .../buddle/resource/sales/order.xml.
		return new File(
			new File( 
				Environment.getApplicationHome() 
					+ File.separator + BUDDLE 
					+ File.separator + RESOURCE
					+ File.separator + bundle ).getCanonicalFile() , 
			resource
				+ "." 
				+ XMLSource.RESOURCE_NAME.toLowerCase() ) ;
			
	}

	/**
	 * 检索数据。
	 * @param bundle 所属数据包标识
	 * @param resource 数据源标识		
	 * @param sort 有序数据列表
	 * @param parameter 检索条件
	 * @param page 页码
	 * @param record 每页记录数
	 * @param secret 密级
	 * @param secrecy 密级
	 * @param root 树型结构计算的根
	 * @param data 关联数据标识
	 * @return
	 * @throws Exception
	 */
	public Object[] search(
		String bundle ,
		String resource ,
		List<Object[]> sort ,
		Map<String, Object> parameter ,
		int page ,
		int record ,
		String secret , 
		String secrecy , 
		String root , 
		String data )
		throws Exception {
		
		// Definition slots used here: 3 field names, 7 field descriptions, 8 encodings.
		Object[] resourceDef = XMLSource.getInstance().getResourceDefinition( 
			bundle , resource ) ;
		String[] child = ( String[] ) resourceDef[3] ;
		String[] childDescription = ( String[] ) resourceDef[7] ;
		int[] encode = ( int[] ) resourceDef[8] ;
		
		int[] sortKey = new int[0] ;		
		// SORTKEY names become field positions; e.g. fields [ID, NAME, IS_ACTIVE, DATE] with
		// SORTKEY naming DATE then NAME give {3, 1}. IS_ACTIVE, SECRET, SECRECY and OWNER never
		// match, and an unmatched name keeps position 0, the identifier.
		if( parameter.get( "SORTKEY" ) != null ) {
			List sortList = DataBase.getItemList( String.valueOf( parameter.get( "SORTKEY" ) ) ) ;
			sortKey = new int[sortList.size()] ;
			for( int i = 0 ; i < sortKey.length ; i ++ ) {
				for( int j = 0 ; j < child.length ; j ++ ) {
					if( 
						!"IS_ACTIVE".equals( child[j] ) 
						&& !"SECRET".equals( child[j] ) 
						&& !"SECRECY".equals( child[j] ) 
						&& !"OWNER".equals( child[j] ) 
						&& child[j].equals( sortList.get( i ) ) ) {
						
						sortKey[i] = j ;
						break ;

					}
				}
			}
		}
		
		// Rows are copied so re-sorting never reorders the caller's list.
		List list = new ArrayList() ;
		for( int i = 0 ; i < sort.size() ; i ++ ) {
			list.add( sort.get( i ) ) ;
		}
		return this.search( 
			bundle , 
			list , 
			parameter , 
			page , 
			record , 
			secret , 
			secrecy , 
			root , 
			data , 
			child , 
			childDescription , 
			encode , 
			sortKey ) ;
		
	}
	
	/**
	 * Returns the ten-slot result described below; the offset treats the adjusted page as
	 * zero-based.
	 */
	private Object[] search(
		String identifier ,
		List sort ,
		Map parameter ,
		int page ,
		int record ,
		String secret , 
		String secrecy , 
		String root ,
		String data ,
		String[] child ,
		String[] childDescription ,
		int[] encode ,
		int[] sortKey )
		throws Exception {

		// Without sort keys the rows keep the order they arrived in.
		if( sortKey != null && sortKey.length > 0 ) {
			UniversalComparator comparator = UniversalComparator.getInstance() ;
			comparator.setPosition( sortKey ) ;
			Collections.sort( sort , comparator ) ;
		}
		
		// First pass counts every match so the page can be adjusted against the total.
		int data_total = 0 ;
		for( int i = 0 ; i < sort.size() ; i ++ ) {
			boolean isMatch = this.isMatch( parameter , secret , secrecy , child , ( Object[] ) sort.get( i ) ) ;
			if( isMatch ) {
				data_total ++ ;
			}
		}

		page = adjustPageNumber( page , record , data_total ) ;
		
		// Example: page 2 with record 10 gives start 20; a negative product is clamped to 0.
		int start = page * record ;
		if( start < 0 ) {
			start = 0 ;
		}
		
		List dataList = new ArrayList() ;
		int loop = 0 ;
		int fix = 0 ;
		// Second pass skips the first start matches and keeps up to record rows; e.g. start 20
		// with record 10 keeps matches 21 to 30, and record 0 or less keeps every match after the
		// offset.
		for( int i = 0 ; i < sort.size() ; i ++ ) {
			boolean isMatch = this.isMatch( parameter , secret , secrecy , child , ( Object[] ) sort.get( i ) ) ;
			if( isMatch ) {
				loop ++ ;
				if( start > 0 && loop <= start ) {
					continue ;
				}
				dataList.add( sort.get( i ) ) ;
				fix ++ ;
			}
			if( record > 0 && fix >= record ) {
				break ;
			}
		}
		
		// Slots: 0 rows, 1 root, 2 data id, 3 field names, 4 adjusted page, 5 page size, 6 total
		// matches, 7 encodings, 8 descriptions, 9 an empty string.
		Object[] result = new Object[10] ;
		result[0] = dataList ;
		result[1] = root ;
		result[2] = data ;
		result[3] = child ;
		result[4] = page ;
		result[5] = record ;
		result[6] = data_total ;
		result[7] = encode ;
		result[8] = childDescription ;
		result[9] = new String() ;
		return result ;
		
	}

	/**
	 * Checks fields in order and stops at the first failure; a field is tested only when parameter
	 * has a non-null entry under its name, while IS_ACTIVE is tested against the parameter
	 * IS_ACTIVE.
	 */
	private boolean isMatch( 
		Map parameter , 
		String secret , 
		String secrecy , 
		String[] child , 
		Object[] unitObject )
		throws Exception {
		
		boolean isMatch = true ;

		// Fuzzy matching is the default; ISILLEGIBILITY set to anything but "true" (case ignored)
		// switches to exact comparison.
		boolean isIllegibility = true ;		
		if( parameter.get( "ISILLEGIBILITY" ) != null ) {
			isIllegibility = Boolean.parseBoolean( String.valueOf( parameter.get( "ISILLEGIBILITY" ) ) ) ;
		}
		
		// For ordinary fields, an empty parameter value, an empty row value or a null row value
		// fails any field the parameter names.
		for( int i = 0 ; i < child.length ; i ++ ) {
			// Boolean.parseBoolean reads only "true" (any case) as true, so a stored "1" counts as
			// inactive; IS_ACTIVE true drops inactive rows, false drops active ones, and a row
			// with no value passes.
			if( "IS_ACTIVE".equals( child[i] ) ) {

				if( parameter.get( "IS_ACTIVE" ) != null 
					&& Boolean.parseBoolean( String.valueOf( parameter.get( "IS_ACTIVE" ) ) ) 
					&& unitObject[i] != null 
					&& !Boolean.parseBoolean( String.valueOf( unitObject[i] ) ) ) {
					
					isMatch = false ;
					break ;
					
				}
				else if( parameter.get( "IS_ACTIVE" ) != null 
					&& !Boolean.parseBoolean( String.valueOf( parameter.get( "IS_ACTIVE" ) ) ) 
					&& unitObject[i] != null 
					&& Boolean.parseBoolean( String.valueOf( unitObject[i] ) ) ) {
					
					isMatch = false ;
					break ;
					
				}

			}
			else if( isIllegibility ) {

				// fuzzy match: either value contains the other
				if( parameter.get( child[i] ) != null && ( 
						unitObject[i] == null 
						|| String.valueOf( parameter.get( child[i] ) ).length() <= 0 
						|| String.valueOf( unitObject[i] ).length() <= 0 
						|| ( String.valueOf( parameter.get( child[i] ) ).indexOf( String.valueOf( unitObject[i] ) ) < 0 
							&& String.valueOf( unitObject[i] ).indexOf( String.valueOf( parameter.get( child[i] ) ) ) < 0 ) ) ) {
						
					// Example: parameter "Lon" against "London" matches because one contains the
					// other; "Paris" does not.
					isMatch = false ;
					break ;
					
				}
				
			}
			else {

				// Exact mode needs the two string forms to be equal.
				if( parameter.get( child[i] ) != null && ( 
						unitObject[i] == null 
						|| String.valueOf( parameter.get( child[i] ) ).length() <= 0 
						|| String.valueOf( unitObject[i] ).length() <= 0 
						|| ( !String.valueOf( parameter.get( child[i] ) ).equals( String.valueOf( unitObject[i] ) ) 
							&& !String.valueOf( unitObject[i] ).equals( String.valueOf( parameter.get( child[i] ) ) ) ) ) ) {
					
					isMatch = false ;
					break ;
					
				}
				
			}
		}
		
		return isMatch ;
		
	}
			
	/**
	 * 编译指定数据为 XML Element 对象。
	 * @param document XML Document
	 * @param data 数据标签
	 * @param child 字段标签数组
	 * @param parameter 参数
	 * @return XML Element 对象
	 * @throws Exception
	 */
	public Element buildData(
		Document document ,
		String data , 
		String[] child , 
		Map<String, Object> parameter ) 
		throws Exception {
		
		// The element is created but not attached; fields with a null parameter are omitted and
		// the rest follow child order.
		Element element = document.createElement( data ) ;
		
		for( int i = 0 ; i < child.length ; i ++ ) {
			if( parameter.get( child[i] ) != null ) {
				Element childElement = document.createElement( child[i] ) ;
				childElement.appendChild( document.createTextNode( String.valueOf( parameter.get( child[i] ) ) ) ) ;
				element.appendChild( childElement ) ;
			}
		}
	
		return element ;
		
	}
		
	/**
	 * 返回同性数据列表。
	 * @param sort 有序数据列表
	 * @param sortKey 排序值
	 * @param sortIndex 排序序号
	 * @return 同性数据列表
	 * @throws Exception
	 */
	public List<Object[]> getSort(
		List<Object[]> sort ,
		String sortKey ,
		int sortIndex )
		throws Exception {
		
		// Collects the run of adjacent rows whose sortIndex slot equals sortKey, starting at the
		// row getListStart finds; rows must be ordered on that slot or later equal rows are
		// missed, and only String values can equal sortKey. Null input gives null, no match an
		// empty list.
		if( sort == null || sortKey == null ) {
			return null ;
		}
		
		List list = new ArrayList() ;
		int start = this.getListStart( sort , sortKey , sortIndex ) ;
		if( start < 0 ) {
			return list ;
		}
		
		Object[] data = null ;
		for( int i = start ; i < sort.size() ; i ++ ) {
			data = sort.get( i ) ;
			if( !sortKey.equals( data[sortIndex] ) ) {
				break ;
			}
			list.add( data ) ;
		}
		
		return list ;
		
	}

	/**
	 * 返回同性数据列表。
	 * @param sort 有序数据列表
	 * @param sortKey 排序值
	 * @param sortIndex 排序序号
	 * @return 同性数据列表
	 * @throws Exception
	 */
	public List<Object[]> getSort(
		List<Object[]> sort ,
		String[] sortKey ,
		int[] sortIndex )
		throws Exception {
		
		if( sort == null || sortKey == null || sortIndex == null ) {
			return null ;
		}
		
		// No keys selects everything; the input list itself is returned, not a copy.
		if( sortKey.length == 0 ) {
			return sort ;
		}
		
		List list = new ArrayList() ;
		int start = this.getListStart( sort , sortKey , sortIndex ) ;
		if( start < 0 ) {
			return list ;
		}
		
		Object[] data = null ;
		boolean isExist ;
		// Stops at the first row that differs in any key.
		for( int i = start ; i < sort.size() ; i ++ ) {
			data = sort.get( i ) ;
			isExist = true ;
			for( int j = 0 ; j < sortKey.length ; j ++ ) {
				if( !sortKey[j].equals( data[sortIndex[j]] ) ) {
					isExist = false ;
					break ;
				}
			}
			if( !isExist ) {
				break ;
			}
			list.add( data ) ;
		}

		return list ;
		
	}
	
	/**
	 * 返回历史数据列表。
	 * @param identifier 数据标识
	 * @param unique 唯一数据列表
	 * @param changeForm 换代数据列表
	 * @return 历史数据单元数据
	 * @throws Exception
	 */
	public List<Object[]> getHistory( 
		String identifier , 
		List<Object[]> unique , 
		Map<String, String> changeForm ) 
		throws Exception {
		
		List list = new ArrayList() ;
		
		if( identifier.length() <= 0 || unique == null || changeForm == null ) {
			return list ;
		}
		
		// Follows the new-to-old map from identifier, collecting each predecessor newest first;
		// the identifier's own row is not included.
		List history = new ArrayList() ;
		while( changeForm.containsKey( identifier ) ) {
			history.add( changeForm.get( identifier ) ) ;
			identifier = String.valueOf( changeForm.get( identifier ) ) ;
		}
		
		Object[] historyItem ;
		int index ;
		// Walks the chain backwards so the result runs oldest first; e.g. map {C: B, B: A} with
		// identifier C collects [B, A] and returns the rows for A then B. Lookup is on slot 0, and
		// a predecessor without a row throws DataIsNotDefined.
		for( int i = history.size() - 1 ; i >= 0 ; i -- ) {
			index = this.getListStart( 
				unique , 
				new String[] { String.valueOf( history.get( i ) ) } , 
				new int[1] ) ;
			if( index < 0 ) {
				throw new BaseException( 
					String.valueOf( history.get( i ) ) , 
					"com.norvono.dirigible.hold.xml.XMLData.DataIsNotDefined" ) ;
			}
			historyItem = unique.get( index ) ;
			list.add( historyItem ) ;
		}
		
		return list ;
		
	}

	/**
	 * 返回当前有效的单元数据。
	 * @param identifier 数据标识
	 * @param unique 唯一数据列表
	 * @param changeTo 换代数据列表
	 * @return 当前有效的单元数据
	 * @throws Exception
	 */
	public Object[] getCurrent( 
		String identifier ,
		List<Object[]> unique , 
		Map<String, String> changeTo )
		throws Exception {
		
		Object[] current = null ;
		if( identifier.length() <= 0 && unique != null && changeTo != null ) {
			return current ;
		}

		// Follows old-to-new links to the last successor; e.g. {A: B, B: C} takes A to C.
		if( changeTo != null ) {
			while( changeTo.containsKey( identifier ) ) {
				identifier = String.valueOf( changeTo.get( identifier ) ) ;
			}
		}
		
		// Looks the final identifier up in slot 0 of unique; no row leaves the result null.
		int index = this.getListStart( 
			unique , 
			new String[] { identifier } , 
			new int[1] ) ;
		
		if( index >= 0 ) {
			current = unique.get( index ) ;			
		}
		
		return current ;
		
	}
	
}
