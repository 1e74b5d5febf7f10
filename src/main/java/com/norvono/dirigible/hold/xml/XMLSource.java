/*
 * Shared registry and reader for XML data sources. check reads each resource definition from the
 * resource element of its data file and caches it in a static map keyed by the bundle and resource
 * identifier. getResourceDefinition loads a definition on a miss, and flush reloads every cached
 * one. getResource hands a definition's file and field layout to NatantXML or SettledXML according
 * to slot 2, and the accessors pick slots from the six-slot array returned. search chains these
 * steps, then applies the filtering and paging inherited from XMLData.
 */
package com.norvono.dirigible.hold.xml;

import com.norvono.dirigible.element.Resource;
import com.norvono.dirigible.gear.exception.BaseException;
import com.norvono.dirigible.gear.file.properties.Config;
import com.norvono.dirigible.gear.xml.XMLBase;
import com.norvono.dirigible.hold.distribution.DispersedBasis;
import com.norvono.dirigible.instrument.DataBase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class XMLSource
	extends XMLData
	implements XMLResource {

	/**
	 * Lower-cased, it is the data file extension.
	 */
	public static final String RESOURCE_NAME = "XML" ;
	
	/**
	 * Values of definition slot 2 choosing which reader parses the file.
	 */
	public static final String TYPE_NATANT = "NATANT" ;

	public static final String TYPE_SETTLED = "SETTLED" ;

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static XMLSource source ;
	
	/**
	 * Definition cache: the bundle and resource identifier mapped to the definition array.
	 */
	private static Map resources ;
	
	private XMLSource() {
		
		super() ;
		// The map is static but assigned here, so it starts empty when the instance is built.
		XMLSource.resources = new HashMap() ;
		
	}
	
	public static XMLSource getInstance() {
		
		if( source == null ) {
			source = new XMLSource() ;
		}
		
		return source ;
	
	}
	
	/**
	 * 检索。
	 * @param bundle 所属数据包
	 * @param parameter 检索条件
	 * @param connection 连接标识
	 * @param resource 数据源标识
	 * @param page 页码
	 * @param record 记录数
	 * @param secret 密级
	 * @param secrecy 密级
	 * @return 数据
	 * @throws Exception
	 */
	public Object[] search(
		String bundle ,
		Map<String, Object> parameter ,
		String connection ,
		String resource ,
		int page , 
		int record , 
		String secret , 
		String secrecy )
		throws Exception {
			
		// Each search re-reads and parses the data file through getResource; the identifier built
		// from the connection's resource and the resource name goes in as root and "record.crest"
		// as the data id, landing in result slots 1 and 2.
		return this.search(
			bundle , 
			resource , 
			this.getSort(
				bundle , 
				resource , 
				this.getResource( 
					bundle , 
					resource , 
					XMLSource.getInstance().getResourceDefinition( bundle , resource ) ) ) , 
			parameter , 
			page , 
			record , 
			secret , 
			secrecy , 
			DataBase.getIdentifier( 
				new String[] { 
					DispersedBasis.getResourceIdentifier( connection ) , 
					resource } ) , 
			"record.crest" ) ;
			
	}
	
	/**
	 * Definition slots: 0 resource name, 2 reader type, 3 field names, 4 field types, 5 unique
	 * positions, 6 sort positions, 7 descriptions, 8 encodings.
	 */
	public Object[] getResourceDefinition( 
		String bundle , 
		String resource )
		throws Exception {
		
		String identifier = DataBase.getIdentifier( new String[] { bundle , resource } ) ;
		// A miss loads the definition from the data file.
		if( !XMLSource.resources.containsKey( identifier ) ) {
			this.check( bundle , resource ) ;
		}
		if( !XMLSource.resources.containsKey( identifier ) ) {
			throw new BaseException( identifier , "com.norvono.ResourceIsNotDefined" ) ;
		}
		
		return ( Object[] ) XMLSource.resources.get( identifier ) ;
		
	}

	public Map<String, String> getChangeFromList( 
		String bundle , 
		String resource ,  
		Object[] data ) 
		throws Exception {
		
		// The accessors assume the six-slot layout from getResource; a slot of another class
		// throws ClassCastException.
		return ( HashMap ) data[0] ;
		
	}
	
	public Map<String, String> getChangeToList( 
		String bundle , 
		String resource ,  
		Object[] data ) 
		throws Exception {
		
		return ( HashMap ) data[1] ;
		
	}
	
	public List<Object[]> getCurrent( 
		String bundle , 
		String resource ,  
		Object[] data ) 
		throws Exception {
		
		return ( ArrayList ) data[2] ;
		
	}

	public Document getDocument( 
		String bundle , 
		String resource ,  
		Object[] data ) 
		throws Exception {
		
		Object[] resourceDef = this.getResourceDefinition( bundle , resource ) ;
		// The settled reader keeps no DOM and leaves slot 3 null, so its file is parsed again
		// here; other readers supply slot 3.
		if( XMLSource.TYPE_SETTLED.equals( resourceDef[2] ) ) {
			return XMLBase.build( this.getDataResource( bundle , resource ) ) ;
		}
		else {
			return ( Document ) data[3] ;
		}
		
	}

	public List<Object[]> getIndex( 
		String bundle , 
		String resource ,  
		Object[] data ) 
		throws Exception {
		
		return ( ArrayList ) data[4] ;
		
	}

	public List<Object[]> getSort( 
		String bundle , 
		String resource ,  
		Object[] data ) 
		throws Exception {
		
		return ( ArrayList ) data[5] ;
		
	}
	
	public Object[] getResource(
		String bundle , 
		String resource ,
		Object[] resourceDef )
		throws Exception {

		// The type must equal a constant exactly; any other value throws DataSourceNotSupport.
		if( XMLSource.TYPE_NATANT.equals( resourceDef[2] ) ) {
			return NatantXML.getData( 
				DataBase.getIdentifier( new String[] { bundle , resource } ) , 
				this.getDataResource( bundle , resource ) , 
				resource , 
				( String[] ) resourceDef[3] , 
				( int[] ) resourceDef[5] , 
				( int[] ) resourceDef[6] ) ;
		}
		else if( XMLSource.TYPE_SETTLED.equals( resourceDef[2] ) ) {
			return new SettledXML().getData( 
				DataBase.getIdentifier( new String[] { bundle , resource } ) , 
				this.getDataResource( bundle , resource ) , 
				resource , 
				( String[] ) resourceDef[3] , 
				( int[] ) resourceDef[5] , 
				( int[] ) resourceDef[6] ) ;
		}
		
		throw new BaseException( 
			resource , 
			"com.norvono.dirigible.hold.xml.XMLSource.DataSourceNotSupport" ) ;
		
	}
	
	public void flush()
		throws Exception {
		
		// Keys are copied first because check removes and re-adds map entries during the loop.
		Object[] keys = XMLSource.resources.keySet().toArray() ;
		String identifier = null ;
		for( int i = 0 ; i < keys.length ; i ++ ) {
			identifier = String.valueOf( keys[i] ) ;
			// The bundle is the key text before the first dot and the resource comes from slot 0;
			// keys without a dot after the first character are skipped.
			if( identifier.indexOf( "." ) > 0 ) {
				this.check( 
					identifier.substring( 0 , identifier.indexOf( "." ) ) , 
					String.valueOf( ( ( Object[] ) XMLSource.resources.get( keys[i] ) )[0] ) ) ;
			}
		}
		
	}
	
	private void check( 
		String bundle , 
		String resource )
		throws Exception {
		
		// The definition and the records share this one file.
		File file = this.getDataResource( bundle , resource ) ;
		Document document = null ;
		
		// A missing file throws DataSourceNotFound carrying bundle:resource:file name.
		if( file == null || !file.exists() ) {
			throw new BaseException( 
				new StringBuffer( bundle ).append( ":" ).append( resource ).append( ":" ).append( file == null ? null : file.getName() ).toString() , 
				"com.norvono.DataSourceNotFound" ) ;
		}	
	
		document = XMLBase.build( file ) ;
		
		// Only the first resource element is read.
		NodeList nodeList = document.getElementsByTagName( RESOURCE ) ;
		if( nodeList.getLength() > 0 ) {
			
			Object[] resourceDef = Config.loadSimpleNode( nodeList.item( 0 ) , Resource.CHILD_TAG ) ;

			// Slots 3 to 8 arrive as list strings and are replaced by arrays; slots 5, 6 and 8 are
			// parsed as integers, so a non-numeric entry throws NumberFormatException.
			List childList = DataBase.getItemList( String.valueOf( resourceDef[3] ) ) ;			
			String[] child = new String[childList.size()] ;
			for( int i = 0 ; i < child.length ; i ++ ) {
				child[i] = String.valueOf( childList.get( i ) ) ;
			}
			resourceDef[3] = child ;
			
			List typeList = DataBase.getItemList( String.valueOf( resourceDef[4] ) ) ;			
			String[] type = new String[typeList.size()] ;
			for( int i = 0 ; i < type.length ; i ++ ) {
				type[i] = String.valueOf( typeList.get( i ) ) ;
			}
			resourceDef[4] = type ;
			
			List uniqueList = DataBase.getItemList( String.valueOf( resourceDef[5] ) ) ;			
			int[] unique = new int[uniqueList.size()] ;
			for( int i = 0 ; i < unique.length ; i ++ ) {
				unique[i] = Integer.parseInt( String.valueOf( uniqueList.get( i ) ) ) ;
			}
			resourceDef[5] = unique ;
			
			List positionList = DataBase.getItemList( String.valueOf( resourceDef[6] ) ) ;			
			int[] sort = new int[positionList.size()] ;
			for( int i = 0 ; i < sort.length ; i ++ ) {
				sort[i] = Integer.parseInt( String.valueOf( positionList.get( i ) ) ) ;
			}
			resourceDef[6] = sort ;
			
			List descriptionList = DataBase.getItemList( String.valueOf( resourceDef[7] ) ) ;			
			String[] description = new String[descriptionList.size()] ;
			for( int i = 0 ; i < description.length ; i ++ ) {
				description[i] = String.valueOf( descriptionList.get( i ) ) ;
			}
			resourceDef[7] = description ;
		
			List encodeList = DataBase.getItemList( String.valueOf( resourceDef[8] ) ) ;			
			int[] encode = new int[encodeList.size()] ;
			for( int i = 0 ; i < encode.length ; i ++ ) {
				encode[i] = Integer.parseInt( String.valueOf( encodeList.get( i ) ) ) ;
			}
			resourceDef[8] = encode ;
			
			// Replacing the entry lets flush install edited definitions.
			if( XMLSource.resources.containsKey( 
				DataBase.getIdentifier( new String[] { bundle , resource } ) ) ) {
				
				XMLSource.resources.remove( 
					DataBase.getIdentifier( 
						new String[] { bundle , resource } ) ) ;
						
			}
			
			XMLSource.resources.put( 
				DataBase.getIdentifier( 
					new String[] { bundle , resource } ) , 
				resourceDef ) ;
				
		}
		else {
			// A file without a resource element throws ResourceIsNotDefined.
			throw new BaseException( 
				DataBase.getIdentifier( new String[] { bundle , resource } ) , 
				"com.norvono.ResourceIsNotDefined" ) ;
		}
		
	}
	
}
