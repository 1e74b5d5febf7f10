/*
 * Reads a whole XML data file with a SAX parser and turns each record element into an Object[] of
 * its field texts, in the order of the configured field names. As each record ends, endElement
 * files it under the string form of field 0. When the record's supersede field is set, endElement
 * also links the old and new identifiers in two maps. After parsing, load keeps only the records
 * that no other record supersedes and sorts them. getData then adds an index-sorted list of all
 * records and a display-sorted copy of the current list; instance fields carry parse state between
 * callbacks and load resets them first.
 */
package com.norvono.dirigible.hold.xml;

import com.norvono.dirigible.hold.BaseData;
import com.norvono.dirigible.instrument.comparator.UniversalComparator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * For XML which is store on disk.
 * 
 */
public class SettledXML
	extends DefaultHandler
	implements ContentHandler {

	/**
	 * Local name of the element that marks one record.
	 */
	private String data ;
	
	/**
	 * Field element names; a name's position here is its slot in every record array, and slot 0
	 * holds the record identifier.
	 */
	private String[] child ;
	
	/**
	 * Slot holding the identifier of the record this one replaces.
	 */
	private int indexOfChangeFrom ;
		
	/**
	 * All parsed records keyed by String.valueOf of slot 0; a repeated identifier replaces the
	 * earlier record.
	 */
	private Map datas ;

	/**
	 * Records not superseded by another, in dataIndex order until load sorts them.
	 */
	private List current ;

	/**
	 * Maps a record's identifier to the identifier it replaces (new to old).
	 */
	private Map changeFromList ;

	/**
	 * Maps a replaced identifier to the record replacing it (old to new).
	 */
	private Map changeToList ;

	/**
	 * Identifiers in document order, one entry per record element read.
	 */
	private List dataIndex ;

	/**
	 * Identifiers that some record names as replaced; load drops them from current.
	 */
	private List changeFroms ;

	/**
	 * Field name to text for the record being read; reset at every record start and end.
	 */
	private Map transfer ;

	private Object[] simpleRecord ;

	/**
	 * Text collected for the field element currently open.
	 */
	private StringBuffer content ;

	/**
	 * Parses the file and returns the six-slot array read by the XMLSource accessors: 0 the
	 * new-to-old map, 1 the old-to-new map, 2 current records sorted by uniquePosition, 3 null
	 * because no DOM is kept, 4 every record sorted by BaseData.IndexComparator, 5 a copy of the
	 * current records sorted by sortPosition.
	 */
	public Object[] getData(
		String identifier ,
		File file , 
		String data , 
		String[] child , 
		int[] uniquePosition ,
		int[] sortPosition ) 
		throws Exception {
		
		UniversalComparator uniqueComparator = UniversalComparator.getInstance() ;
		uniqueComparator.setPosition( uniquePosition ) ;
		UniversalComparator sortComparator = UniversalComparator.getInstance() ;
		sortComparator.setPosition( sortPosition ) ;

		this.load( 
			file , 
			data , 
			child , 
			uniqueComparator ) ;
		
		// The index holds every record, superseded ones included.
		Object[] dataList = this.datas.values().toArray() ;
		List index = new ArrayList() ;
		for( int i = 0 ; i < dataList.length ; i ++ ) {
			index.add( dataList[i] ) ;
		}		
		Collections.sort( index , new BaseData.IndexComparator() ) ;
		
		// Copying keeps slot 2 in unique order while slot 5 gets the display order; both hold the
		// same record arrays.
		List sort = new ArrayList() ;
		for( int i = 0 ; i < this.current.size() ; i ++ ) {
			sort.add( this.current.get( i ) ) ;
		}
		Collections.sort( sort , sortComparator ) ;
		
		Object[] result = new Object[6] ;
		result[0] = this.changeFromList ;
		result[1] = this.changeToList ;
		result[2] = this.current ;
		result[3] = null ;
		result[4] = index ;
		result[5] = sort ;
		
		return result ;
		
	}
			
	/**
	 * Resets all parse state, runs the SAX parse, then derives current; returns without parsing
	 * when file, data or child is null.
	 */
	private void load( 
		File file , 
		String data , 
		String[] child , 
		Comparator comparator ) 
		throws Exception {
		
		if( file == null || data == null || child == null ) {
			return ;
		}		
		
		InputSource is = new InputSource( new BufferedInputStream( new FileInputStream( file ) ) ) ;
		
		this.data = data ;
		this.child = child ;
		// The supersede slot is derived from the field list by XMLSource.
		this.indexOfChangeFrom = XMLSource.getInstance().getIndexChangeFrom( this.child ) ;
		this.datas = new HashMap() ;
		this.current = new ArrayList() ;
		this.changeToList = new HashMap() ;
		this.changeFromList = new HashMap() ;
		this.changeFroms = new ArrayList() ;
		this.dataIndex = new ArrayList() ;
		
		// The Xerces SAX parser is named explicitly, so Xerces must be on the classpath; the
		// apache.org features set below are Xerces features.
		XMLReader parser =
			XMLReaderFactory.createXMLReader( "org.apache.xerces.parsers.SAXParser" ) ;
		this.setParser( parser ) ;
		parser.parse( is ) ;
		
		// records that have been superseded by a newer one are left out of the current list
		for( int i = 0 ; i < this.dataIndex.size() ; i ++ ) {
			// changeFroms holds field strings and dataIndex holds the same text, so contains
			// compares equal text; e.g. record B whose supersede field is "A" puts "A" in
			// changeFroms, and record A is skipped here.
			if( !this.changeFroms.contains( this.dataIndex.get( i ) ) ) {
				this.current.add( this.datas.get( this.dataIndex.get( i ) ) ) ;
			}			
		}
		
		// The comparator orders current by the unique positions; without one, current stays in
		// document order.
		if( comparator != null ) {
			Collections.sort( this.current , comparator ) ;
		}
		
	}
		
	/**
	 * Namespace processing is on so SAX fills localName, which the handlers compare against.
	 * Validation and schema checks are off and external entities are not expanded. Registering
	 * this object as content handler routes parse events to the callbacks below.
	 */
	private void setParser( XMLReader parser )
		throws Exception {
		
		parser.setFeature( "http://xml.org/sax/features/namespaces" , true ) ;
		parser.setFeature( "http://xml.org/sax/features/namespace-prefixes" , false ) ;
		parser.setFeature( "http://xml.org/sax/features/validation" , false ) ;
		parser.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd" , true ) ;
		parser.setFeature( "http://xml.org/sax/features/external-general-entities" , false ) ;
		parser.setFeature( "http://xml.org/sax/features/external-parameter-entities" , false ) ;
		parser.setFeature( "http://apache.org/xml/features/validation/schema" , false ) ;
		parser.setFeature( "http://apache.org/xml/features/validation/schema-full-checking" , false ) ;
		parser.setFeature( "http://apache.org/xml/features/honour-all-schemaLocations" , false ) ;
		parser.setFeature( "http://apache.org/xml/features/validate-annotations" , false ) ;
		parser.setFeature( "http://apache.org/xml/features/validation/dynamic" , false ) ;
		parser.setFeature( "http://apache.org/xml/features/xinclude" , false ) ;
		parser.setFeature( "http://apache.org/xml/features/xinclude/fixup-base-uris" , true ) ;
		parser.setFeature( "http://apache.org/xml/features/xinclude/fixup-language" , true ) ;
		
		parser.setDTDHandler( this ) ;
		parser.setErrorHandler( this ) ;
		parser.setContentHandler( this ) ;
	
	}
		
	/**
	 * SAX may deliver one text node in several chunks, so text is appended; text between field
	 * elements also lands here but is dropped when the next field starts.
	 */
	public void characters( char[] ch , int offset , int length )
		throws SAXException {
				
		if( this.content == null ) {
			this.content = new StringBuffer() ;
		}
		this.content.append( new String( ch , offset , length ) ) ;
		
	}
	
	public void startElement( String uri , String localName , String qname , Attributes attributes )
		throws SAXException {
	
		// A new record start discards field values not yet closed into a record.
		if( this.data.equals( localName ) ) {
			this.transfer = new HashMap() ;
		}
		else if( this.isChildTag( localName ) ) {
			// Fresh buffer so only this field's own text is kept.
			this.content = new StringBuffer() ;
		}
		
	}
	
	public void endElement( String uri , String localName , String qname )
		throws SAXException {
								
		if( this.data.equals( localName ) ) {
			
			// Fields absent from the element stay null in their slot.
			this.simpleRecord = new Object[this.child.length] ;
			for( int i = 0 ; i < this.child.length ; i ++ ) {
				this.simpleRecord[i] = this.transfer.get( this.child[i] ) ;
			}
			// String.valueOf of a null slot 0 gives "null", so a record without the first field is
			// filed under that key.
			this.datas.put( String.valueOf( this.simpleRecord[0] ) , this.simpleRecord ) ;
			this.dataIndex.add( String.valueOf( this.simpleRecord[0] ) ) ;
			
			// Only the first record naming a given predecessor is linked; e.g. record B with
			// supersede field "A" adds A→B to changeToList and B→A to changeFromList, and a later
			// record also naming A is stored but not linked.
			if( this.simpleRecord[this.indexOfChangeFrom] != null 
				&& String.valueOf( this.simpleRecord[this.indexOfChangeFrom] ).length() > 0 
				&& !this.changeFroms.contains( this.simpleRecord[this.indexOfChangeFrom] ) )  {
				this.changeFroms.add( this.simpleRecord[this.indexOfChangeFrom] ) ;
				
				this.changeToList.put( 
					this.simpleRecord[this.indexOfChangeFrom] , 
					this.simpleRecord[0] ) ;
	
				this.changeFromList.put( 
					this.simpleRecord[0] , 
					this.simpleRecord[this.indexOfChangeFrom] ) ;
				
			}
			
			this.transfer = new HashMap() ;

		}
		else if( this.isChildTag( localName ) ) {
			// Stored under the element name, so a field repeated inside one record keeps its last
			// text.
			this.transfer.put( localName , this.content.toString() ) ;
			this.content = new StringBuffer() ;
		}

	}

	/**
	 * Exact, case-sensitive match against the field list.
	 */
	private boolean isChildTag( String localName ) {
		
		for( int i = 0 ; i < this.child.length ; i ++ ) {
			if( this.child[i].equals( localName ) ) {
				return true ;
			}
		}
		
		return false ;
		
	}
	
}
