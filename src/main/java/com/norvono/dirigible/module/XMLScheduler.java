/*
 * Applies create, read, update and delete requests to records kept in XML resource documents,
 * reached through the shared XMLSource instance, and returns each result as the string produced by
 * the inherited assemble. Each public operation first turns the request map into resource
 * parameters with getResourceParameters: it filters the map to the resource's labels,
 * Base64-encodes flagged columns and merges values from an optional parameter style sheet. The
 * operation then runs a static synchronized worker (build, modifyOperation or removeOperation),
 * which checks for duplicates or locates the record before writing. Finally it searches again and
 * assembles the located or remaining rows. The data array carries the resource definition: index
 * 16 is the resource pattern, 23 the dot-separated unique key names, 0 the data code and 15 is
 * passed on to search.
 */
package com.norvono.dirigible.module;

import com.norvono.dirigible.gear.exception.BaseException;
import com.norvono.dirigible.gear.file.properties.Environment;
import com.norvono.dirigible.hold.DatasetParameter;
import com.norvono.dirigible.hold.xml.XMLSource;
import com.norvono.dirigible.instrument.DataBase;
import com.norvono.dirigible.instrument.protocol.body.Attachment;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;

public class XMLScheduler extends XMLModule
{
	/**
	 * Starts each instance with an empty attachment list in the inherited field, so attachments
	 * never carry over between instances.
	 */
	private XMLScheduler()
	{
		this.attachments = new ArrayList<Attachment > ( );
	}

	/**
	 * Returns a new instance on every call rather than a shared one, so per-instance state such as
	 * attachments is not shared between requests.
	 */
	public static XMLScheduler getInstance ( )
	{
		return new XMLScheduler ( );
	}

	/**
	 * Creates one record and returns it as assembled output. It requires a unique key definition
	 * in data[23]. A missing or blank CODE is filled with a generated code, and the change
	 * counters are set to "0" before the write. The lookup map is built from the unique names only
	 * after the write, so any CODE generated here is already in parameters and can be used to find
	 * the new row.
	 */
	@Override
	public String build(
			String requestBuddle,
			Map < String , Object > parameters,
			int pageNumber,int recordNumber,
			String account,String secret,String secrecy,
			Attachment bindingFile,
			List < Attachment > attachmentFiles,
			String context,
			String language,
			String buddleId,
			String catalogId,
			Object [] data,
			Map<String,Connection> connections) throws Exception
	{
		//检查资源DTD定义的唯一标识定义
		if ( data [ 23 ] != null && ( ( String) data [ 23 ]).length ( ) > 0 )
		{
			// Splits the unique definition into key names only when a dot appears after the first
			// character. For example "CODE.VERSION" gives {"CODE","VERSION"}, while "CODE" becomes
			// the one-element array {"CODE"}.
			String [ ] uniques = null;

			if ( ( ( String) data [ 23 ]).indexOf(".") > 0 )
			{
				uniques = ( ( String) data [ 23 ]).split("\\.");
			}
			//唯一标识定义中没有分隔符时，将其作为单一唯一标识
			else
			{
				uniques = new String [ ] { ( String) data [ 23 ]};
			}

			//如果参数中没有传递唯一编码，则生成新的唯一编码
			if ( parameters.get("CODE") == null || String.valueOf(parameters.get ( "CODE")).length( ) <= 0 )
			{
				//产生唯一编码
				parameters.put ( "CODE",DataBase.generateUnicode ( ));
			}

			// Both change counters start at "0" for a newly created record.
			parameters.put( "CHANGE_INDEX", "0" );

			parameters.put ( "CHANGE_NUMBER", "0" );
			//根据参数进行数据创建
			build ( buddleId,(String)data[16],
					getResourceParameters ( 
							requestBuddle,
							parameters,
							(String)data[16],
							(String)data[0],
							buddleId,
							bindingFile,
							attachmentFiles,
							context,
							language,
							catalogId,
							true ),
							pageNumber,recordNumber,account,secret,secrecy );

			if ( uniques.length <= 0 )
			{
				parameters.put( getParameterName( "local", ( String)data[16],
						( String)data[23] ), parameters.get(( String)data[23]));
			}

			//定义需要进行根据唯一键查询的参数哈希表
			Map < String , Object > locationParameters = new HashMap < String , Object > ( );

			// Maps each unique key name to its current request value, so the later search matches
			// exactly the record just written.
			if ( uniques.length > 0 )
			{
				for ( int i = 0; i < uniques.length; i ++ )
				{
					locationParameters.put ( uniques [ i ],parameters.get( uniques [ i ] ));
				}
			}
			//没有唯一键时以唯一标识定义本身作为查询键
			else
			{
				locationParameters.put ( ( String)data[23],parameters.get(( String)data[23]));
			}

			search( buddleId,locationParameters,
					(String)data[15], 
					(String)data[16], 
					pageNumber,
					recordNumber,
					secret,
					secrecy
					);

			//提取定位记录数据内容
			Object [] result = search( buddleId,locationParameters,
					(String)data[15], 
					(String)data[16], 
					pageNumber,
					recordNumber,
					secret,secrecy
					);

			// Unpacks the search result array for assemble. Slot 0 is the row list, 1 and 2 are
			// strings, 3 and 8 are string arrays, 7 is an int array, and 4 to 6 are parsed as ints
			// from their string form. The isEncode.norvono request flag is read with
			// Boolean.parseBoolean, so a missing flag counts as false.
			return assemble (
					( ArrayList ) result [ 0 ],
					String.valueOf(result [1]),
					String.valueOf(result [2]),
					( String [ ] ) result [ 3 ],
					( String [ ] ) result [ 8 ],
					( int [ ] ) result [ 7 ],
					Integer.parseInt ( String.valueOf(result [ 4 ]) ),
					Integer.parseInt ( String.valueOf(result [ 5 ]) ),
					Integer.parseInt ( String.valueOf(result [ 6 ]) ),
					Boolean.parseBoolean(String.valueOf(parameters.get( "isEncode.norvono" )))
			);
		}
		else
		{
			// Reached when data[23] is null or empty, because without a unique definition the new
			// record could not be located again.
			throw new BaseException ( requestBuddle + "." + ( String ) data [ 16 ],"com.norvono.UniqueIsNotDefined");
		}
	}

	/**
	 * Static and synchronized on the class, so it shares one lock with modifyOperation and
	 * removeOperation. The duplicate check and the write below therefore cannot interleave with
	 * another create, update or removal made through this class.
	 */
	private static synchronized void build(
			String resourceBuddle,
			String resourcePattern,
			Map < String , Object > parameters,
			int pageNumber, int recordNumber ,
			String account,String secret,String secrecy ) throws Exception
	{
		// The definition, history and document are fetched in this order because each lookup takes
		// the result of the previous one.
		Object [] resource = XMLSource.getInstance( ).getResourceDefinition ( resourceBuddle,resourcePattern  );
		Object [ ] history = XMLSource.getInstance( ).getResource( resourceBuddle,resourcePattern,resource );
		Document document = XMLSource.getInstance ( ).getDocument( resourceBuddle,resourcePattern,history );
		//如果资源文档不存在，则抛出异常
		if ( document == null )
		{
			throw new BaseException ( resourcePattern,"com.norvono.ResourceIsNotDefined");
		}

		// resource[3] holds the column labels and resource[5] holds the positions of the columns
		// that form the unique index.
		String [] labels = ( String [ ] ) resource [ 3 ];

		int [] index = (int [ ] ) resource [ 5 ];

		String [] criterions = new String [ index.length];

		// Collects the request values for the unique index columns in index order. A missing value
		// becomes the text "null" through String.valueOf, so it is compared as that literal
		// string.
		for ( int i = 0; i < criterions.length; i ++ )
		{
			criterions [ i ] = String.valueOf(parameters.get(labels [ index [ i ] ] ));
		}

		//提取需查询的资源数据列表
		List < Object [ ] > datas = XMLSource.getInstance().getSort( XMLSource.getInstance( ).getCurrent ( resourceBuddle,resourcePattern,history ),criterions,index );

		//检查提供的唯一键记录数是否存在
		if ( datas.size( ) > 0 )
		{
			// Any current row that already matches every unique index value blocks the create.
			throw new BaseException ( getParameterErrorDefinition( labels,parameters),
					"com.norvono.dirigible.module.RecordIsExist");
		}
		// The inner build turns the parameters into new record content for the document, keyed by
		// the identifier of the buddle and the pattern. The outer build then applies that content
		// together with the current, index, sort and change lists taken from the same history.
		build(resourceBuddle, resourcePattern,document, resource, build( document,resourcePattern,
				account,secret,secrecy,DataBase.getIdentifier(new String[]{resourceBuddle,resourcePattern} ),resourcePattern,labels, parameters),
				XMLSource.getInstance( ).getCurrent ( resourceBuddle,resourcePattern,history ),
				XMLSource.getInstance( ).getIndex ( resourceBuddle,resourcePattern,history ),
				XMLSource.getInstance( ).getSort ( resourceBuddle,resourcePattern,history ),
				XMLSource.getInstance( ).getChangeFromList ( resourceBuddle,resourcePattern,history ),
				XMLSource.getInstance( ).getChangeToList ( resourceBuddle,resourcePattern,history ) 
				);
	}

	/**
	 * Returns the change history of the record named by CODE. It looks the history up through the
	 * index and change-from lists, then searches it with inactive rows included, using
	 * "record.crest" as the last argument.
	 */
	@Override
	public String castback(
			String requestBuddle,
			Map < String , Object > parameters,
			int pageNumber, int recordNumber,
			String account,String secret,String secrecy,
			String context,
			String language,
			String buddleId,
			String catalogId,
			Object [] data,
			Map<String,Connection> connections ) throws Exception
	{
		// Fetches the resource definition once and reuses it for both the index list and the
		// change list lookups.
		Object [] resourceDefinition = XMLSource.getInstance( )
				.getResource( buddleId, ( String ) data [ 16 ],
						XMLSource.getInstance( ).getResourceDefinition ( buddleId, ( String ) data [ 16 ] ) );
		//提取记录的变更历史
		List < Object [ ] > history = XMLSource.getInstance( ).getHistory( String.valueOf(parameters.get( "CODE" )),
				XMLSource.getInstance( ).getIndex ( buddleId, ( String ) data [ 16 ], resourceDefinition ),
				XMLSource.getInstance( ).getChangeFromList ( buddleId, ( String ) data [ 16 ], resourceDefinition ) );
		// CODE is removed after the history lookup, so it no longer acts as a search filter when
		// the history rows are searched.
		parameters.remove ( "CODE" );
		//提取参数是否不活动的参数信息,以便检索非活动的资源
		Object isInactive = parameters.get ( "isInactive.norvono" );
		//设置非活动属性以查询到所有数据
		parameters.put ( "isInactive.norvono", true );
		//获取最终版本数据内容
		Object [ ] result = XMLSource.getInstance( ).search( buddleId,
				( String ) data [ 16 ],
				history,
				getResourceParameters( 
						requestBuddle,
						parameters,
						( String ) data [ 16 ],
						( String ) data [ 0 ],
						buddleId,
						null,
						null,
						context,
						language,
						catalogId,
						false ), 
						pageNumber,
						recordNumber,
						secret,
						secrecy,
						DataBase.getIdentifier ( new String [ ] { buddleId,( String ) data [ 16 ] } ),
						"record.crest" ) ;
		//还原非活动参数属性
		parameters.put ( "isInactive.norvono", isInactive );
		// Inactive rows are already hidden again at this point, because isInactive.norvono was
		// restored above. An entry that was absent comes back with a null value, which get()
		// reports the same way.
		return assemble (
				( ArrayList ) result [ 0 ],
				String.valueOf(result [ 1 ]),
				String.valueOf(result [ 2 ]),
				( String [ ] ) result [ 3 ], 
				( String [ ] ) result [ 8 ],
				( int [ ] ) result [ 7 ], 
				Integer.parseInt ( String.valueOf(result [ 4 ]) ),
				Integer.parseInt ( String.valueOf(result [ 5 ]) ), 
				Integer.parseInt ( String.valueOf(result [ 6 ]) ),
				Boolean.parseBoolean(String.valueOf(parameters.get( "isEncode.norvono" ))) );
	}

	/**
	 * Updates one record that is found by its unique key values, then searches for that record
	 * again and returns it. checkUnique runs before any parsing, so it sees the full dotted
	 * definition.
	 */
	@Override
	public String modify(
			String requestBuddle,
			Map < String , Object > parameters,
			int pageNumber,int recordNumber,
			String account,String secret,String secrecy,
			Attachment bindingFile,
			List < Attachment > attachmentFiles,
			String context,
			String language,
			String buddleId,
			String catalogId,
			Object [] data,
			Map<String,Connection> connections) throws Exception
	{
		if ( data [ 23 ] != null && ( ( String ) data [ 23 ] ).length ( ) > 0 )
		{
			//检查参数
			checkUnique( parameters,( String ) data [ 23 ] );
			String [ ] uniques = null;

			if ( ( ( String ) data [ 23 ] ).indexOf(".") > 0 )
			{
				uniques = ( ( String ) data [ 23 ] ).split("\\.");
			}
			//唯一标识定义中没有分隔符时，将其作为单一唯一标识
			else
			{
				uniques = new String [ ] { ( String ) data [ 23 ] };
			}
			// isBuilding is false, so labels missing from the request are left out of the
			// parameters rather than set to empty strings.
			modifyOperation(buddleId, ( String ) data [ 16 ],
					getResourceParameters( 
							requestBuddle,
							parameters,
							( String ) data [ 16 ],
							( String ) data [ 0 ],
							buddleId,
							bindingFile,
							attachmentFiles,
							context,
							language,
							catalogId,
							false ),
							pageNumber, recordNumber, account,secret,secrecy, uniques );
			//定义需要进行根据唯一键查询的参数哈希表
			Map < String , Object > locationParameters = new HashMap < String , Object > ( );
			// The lookup uses the unique values from the caller's map, not the possibly encoded
			// resource parameters.
			if ( uniques.length > 0 )
			{
				for ( int i = 0; i < uniques.length; i ++ )
				{
					locationParameters.put ( uniques [ i ],parameters.get ( uniques [ i ] ));
				}
			}
			//没有唯一键时以唯一标识定义本身作为查询键
			else
			{
				locationParameters.put ( ( String ) data [ 23 ],parameters.get ( ( String ) data [ 23 ] ));
			}
			//提取定位记录数据内容
			Object [] result = search(buddleId,locationParameters,
					( String ) data [ 15 ],
					( String ) data [ 16 ],
					pageNumber,recordNumber,
					secret,secrecy);
			//返回查询到的数据
			return assemble (
					( ArrayList ) result [ 0 ],
					String.valueOf(result [ 1 ]),
					String.valueOf(result [ 2 ]),
					(String [ ]) result [ 3 ],
					(String [ ]) result [ 8 ],
					(int [ ] ) result [ 7 ],
					Integer.parseInt ( String.valueOf(result [ 4 ]) ),
					Integer.parseInt ( String.valueOf(result [ 5 ]) ),
					Integer.parseInt ( String.valueOf(result [ 6 ]) ),
					Boolean.parseBoolean(String.valueOf(parameters.get("isEncode.norvono")))
			);
		}
		else
		{
			throw new BaseException ( requestBuddle + "." + ( String ) data [ 16 ],"com.norvono.UniqueIsNotDefined");
		}
	}

	/**
	 * Finds the old row by its unique values and refuses an update that would collide with a
	 * different row's unique index. It then writes the new content built from the old row and the
	 * parameters.
	 */
	private static synchronized void modifyOperation(
			String resourceBuddle, 
			String resourcePattern,
			Map < String , Object > parameters, 
			int pageNumber,int recordNumber,
			String account, String secret, String secrecy,
			String [] unique) throws Exception
	{
		Object [] resource = XMLSource.getInstance( ).getResourceDefinition( resourceBuddle, resourcePattern );
		Object [ ] history = XMLSource.getInstance( ).getResource( resourceBuddle, resourcePattern,resource );
		Document document = XMLSource.getInstance( ).getDocument( resourceBuddle, resourcePattern,history );
		//如果资源文档不存在，则抛出异常
		if ( document == null )
		{
			throw new BaseException ( resourcePattern,"com.norvono.ResourceIsNotDefined");
		}
		String [ ] labels = ( String [ ] ) resource [ 3 ];
		// Turns each unique key value into text. As in build, a missing key becomes "null".
		String [ ] uniqueParameters = new String [ unique.length ];
		for ( int i = 0; i < unique.length; i ++ )
		{
			uniqueParameters [ i ] = String.valueOf(parameters.get ( unique [ i ] ));
		}
		//提取更新记录需比较的记录位定义
		int [] uniqueIndexes = new int [ unique.length ];
		// Finds the column position of each unique name in labels, keeping the first match. A name
		// that is not among the labels keeps the array's default value of 0.
		for ( int i = 0; i < unique.length; i ++ )
		{
			for ( int j = 0; j < labels.length; j ++ )
			{
				if ( labels [ j ].equals ( unique [ i ] ) )
				{
					uniqueIndexes [ i ] = j;
					break;
				}
			}
		}
		// getListStart searches the index list for the row whose unique columns equal
		// uniqueParameters. A negative result means no row was found.
		int start = XMLSource.getInstance( ).getListStart ( XMLSource.getInstance( ).getIndex ( resourceBuddle, resourcePattern, history ), uniqueParameters,uniqueIndexes );
		Object [] oldData = null;
		if(start >= 0)
		{
			//提取原有记录数据
			oldData = XMLSource.getInstance( ).getIndex ( resourceBuddle, resourcePattern, history ).get(start);
			//按资源定义的唯一索引查询已存在的记录
			int [] index = (int [ ] ) resource [ 5 ];

			// Reads the values the updated record will have in its unique index columns, so rows
			// that would share them can be found.
			String [] criterions = new String [ index.length];

			for ( int i = 0; i < criterions.length; i ++ )
			{
				criterions [ i ] = String.valueOf(parameters.get(labels [ index [ i ] ] ));
			}

			//提取需新生成的资源数据列表
			List < Object [ ] > datas = XMLSource.getInstance().getSort( XMLSource.getInstance( ).getCurrent(resourceBuddle, resourcePattern, history ), criterions, index );

			if ( datas.size( ) > 0 )
			{
				//检查唯一索引相同的记录是否为当前更新的记录
				for ( int i = 0; i < datas.size( ); i ++ )
				{
					// A matching row is allowed only if it is the record being updated. Any unique
					// column that differs from the requested unique values means the index values
					// belong to another record, and the update is rejected.
					Object [] data = datas.get ( i );

					for ( int j = 0; j < uniqueIndexes.length; j ++ )
					{
						if ( ! data [ uniqueIndexes [ j ] ].equals ( uniqueParameters [ j ] ) )
						{
							//如果相应的索引存在，则提出错误信息
							throw new BaseException ( getParameterErrorDefinition( labels,parameters),"com.norvono.dirigible.module.RecordIsLost");
						}
					}
				}
			}
			//更新指定唯一值的数据记录
			modify ( resourceBuddle,resourcePattern,document, resource,
					modify( document,resourcePattern,account,secret,secrecy, DataBase.getIdentifier( new String[]{ resourceBuddle,resourcePattern} ), resourcePattern,labels, parameters,oldData,unique,uniqueParameters),
					XMLSource.getInstance( ).getCurrent( resourceBuddle,resourcePattern,history ),
					XMLSource.getInstance( ).getIndex( resourceBuddle,resourcePattern,history ),
					XMLSource.getInstance( ).getSort( resourceBuddle,resourcePattern,history ),
					XMLSource.getInstance( ).getChangeFromList( resourceBuddle,resourcePattern,history ),
					XMLSource.getInstance( ).getChangeToList( resourceBuddle,resourcePattern,history ) 
			);
		}
		else
		{
			// The message names the pattern and the identifier built from the unique values that
			// failed to locate a record.
			throw new BaseException ( resourcePattern + "::" + DataBase.getIdentifier( uniqueParameters ),"com.norvono.dirigible.module.RecordIsLost");
		}
	}

	/**
	 * Removes the records named by the unique values and returns the rows that remain after
	 * filtering by the rest of the request. The unique keys are taken out of parameters before the
	 * search, because otherwise the search would look only for the rows just removed.
	 */
	@Override
	public String remove(
			String requestBuddle,
			Map < String , Object > parameters,
			int pageNumber,int recordNumber,
			String account,String secret,String secrecy,
			String context,
			String language,
			String buddleId,
			String catalogId,
			Object [] data,
			Map<String,Connection> connections) throws Exception
	{
		if ( data [ 23 ] != null && ( ( String ) data [ 23 ] ).length ( ) > 0 )
		{
			//检查参数
			checkUnique( parameters,( String ) data [ 23 ] );
			String [ ] uniques = null;

			if ( ( ( String ) data [ 23 ] ).indexOf(".") > 0 )
			{
				uniques = ( ( String ) data [ 23 ] ).split("\\.");
			}
			//唯一标识定义中没有分隔符时，将其作为单一唯一标识
			else
			{
				uniques = new String [ ] { ( String ) data [ 23 ] };
			}
			// The removal receives the definition split on every dot, even when it has no dot,
			// while the uniques array above is used only to clear the request afterwards.
			removeOperation(buddleId, ( String ) data [ 16 ],
					getResourceParameters( 
							requestBuddle,
							parameters,
							( String ) data [ 16 ],
							( String ) data [ 0 ],
							buddleId,
							null,
							null,
							context,language,
							catalogId,
							false ),
							pageNumber, recordNumber, secret,secrecy,account, (( String ) data [ 23 ]).split( "\\.") );

			if ( uniques.length > 0 )
			{
				for ( int i = 0; i < uniques.length; i ++ )
				{
					parameters.remove ( uniques[i] );
				}
			}
			else
			{
				parameters.remove ( ( String ) data [ 23 ] );
			}
			// When isInactive.norvono is true, the IS_ACTIVE filter is dropped so inactive rows
			// are listed too. Otherwise a missing IS_ACTIVE defaults to "true".
			if ( parameters.get ( "isInactive.norvono" ) != null && Boolean.parseBoolean ( String.valueOf(parameters.get("isInactive.norvono" ))))
			{
				parameters.remove ( "IS_ACTIVE" );
			}
			else
			{
				if ( parameters.get ( "IS_ACTIVE" ) == null )
				{
					parameters.put ( "IS_ACTIVE", Boolean.TRUE.toString ( ) );
				}
			}
			// Unlike search, this passes the caller's own map, with the unique keys removed,
			// instead of the resource parameters.
			Object [] result = search( buddleId,parameters,
					(String)data[15], 
					(String)data[16], 
					pageNumber,recordNumber,
					secret,secrecy);
			//返回查询到的数据
			return assemble (
					( ArrayList ) result [ 0 ],
					String.valueOf(result [ 1 ]),
					String.valueOf(result [ 2 ]),
					( String [ ] ) result [ 3 ],
					( String [ ] ) result [ 8 ],
					( int [ ] ) result [ 7 ],
					Integer.parseInt ( String.valueOf(result [ 4 ])),
					Integer.parseInt ( String.valueOf(result [ 5 ])),
					Integer.parseInt ( String.valueOf(result [ 6 ])),
					Boolean.parseBoolean(String.valueOf(parameters.get("isEncode.norvono")))
			);
		}
		else
		{
			throw new BaseException ( requestBuddle + "." + ( String ) data [ 16 ],"com.norvono.UniqueIsNotDefined");
		}
	}

	//删除资源操作
	@Override
	public String delete(
			String requestBuddle,
			Map < String , Object > parameters,
			int pageNumber,int recordNumber,
			String account,String secret,String secrecy,
			String context,
			String language,
			String buddleId,
			String catalogId,
			Object [] data,
			Map<String,Connection> connections) throws Exception
	{
		// The steps are the same as in remove: validate, remove the records, strip the unique
		// keys, set the active filter, search and assemble.
		if ( data [ 23 ] != null && ( ( String ) data [ 23 ] ).length ( ) > 0 )
		{
			//检查参数
			checkUnique( parameters,( String ) data [ 23 ] );
			String [ ] uniques = null;

			if ( ( ( String ) data [ 23 ] ).indexOf(".") > 0 )
			{
				uniques = ( ( String ) data [ 23 ] ).split("\\.");
			}
			else
			{
				uniques = new String [ ] { ( String ) data [ 23 ] };
			}
			removeOperation(buddleId, ( String ) data [ 16 ],
					getResourceParameters( 
							requestBuddle,
							parameters,
							( String ) data [ 16 ],
							( String ) data [ 0 ],
							buddleId,
							null,
							null,
							context,
							language,
							catalogId,
							false ),
							pageNumber, recordNumber, secret,secrecy,account, (( String ) data [ 23 ]).split("\\.")  );

			if ( uniques.length > 0 )
			{
				for ( int i = 0; i < uniques.length; i ++ )
				{
					//从参数列表中移出唯一键编码
					parameters.remove ( uniques[i] );
				}
			}
			else
			{
				//从参数列表中移出唯一键编码
				parameters.remove ( ( String ) data [ 23 ] );
			}
			if ( parameters.get ("isInactive.norvono") != null && Boolean.parseBoolean ( String.valueOf(parameters.get("isInactive.norvono" ))))
			{
				parameters.remove ( "IS_ACTIVE" );
			}
			else
			{
				if ( parameters.get ( "IS_ACTIVE" ) == null )
				{
					parameters.put ( "IS_ACTIVE", Boolean.TRUE.toString ( ) );
				}
			}

			Object [] result = search( buddleId,parameters,
					(String)data[15], 
					(String)data[16], 
					pageNumber,recordNumber,
					secret ,secrecy );
			//返回查询到的数据
			return assemble (
					( ArrayList ) result [ 0 ],
					String.valueOf(result [ 1 ]),
					String.valueOf(result [ 2 ]),
					( String [ ] ) result [ 3 ],
					( String [ ] ) result [ 8 ],
					( int [ ] ) result [ 7 ],
					Integer.parseInt ( String.valueOf(result [ 4 ])),
					Integer.parseInt ( String.valueOf(result [ 5 ])),
					Integer.parseInt ( String.valueOf(result [ 6 ])),
					Boolean.parseBoolean(String.valueOf(parameters.get("isEncode.norvono")))
			);
		}
		else
		{
			throw new BaseException ( requestBuddle + "." + ( String ) data [ 16 ],"com.norvono.UniqueIsNotDefined");
		}
	}

	/**
	 * Removes records in bulk. Each unique key may carry a comma-separated list of values, and the
	 * lists are matched by position. Its argument order is secret, secrecy, account, which differs
	 * from the other workers.
	 */
	private static synchronized void removeOperation(
			String resourceBuddle, 
			String resourcePattern,
			Map < String , Object > parameters, 
			int pageNumber, int recordNumber, 
			String secret, String secrecy, String account,
			String [] unique) throws Exception
	{
		Object [] resource = XMLSource.getInstance( ).getResourceDefinition( resourceBuddle, resourcePattern );
		Object [ ] history = XMLSource.getInstance( ).getResource( resourceBuddle, resourcePattern,resource );
		Document document = XMLSource.getInstance( ).getDocument( resourceBuddle, resourcePattern,history );
		//如果资源文档不存在，则抛出异常
		if ( document == null )
		{
			throw new BaseException ( resourcePattern,"com.norvono.ResourceIsNotDefined");
		}
		String [ ] labels = ( String [ ] ) resource [ 3 ];
		// Each value is turned into text with String.valueOf, so a missing key becomes "null", a
		// one-element list.
		String [] uniqueParameters = new String [ unique.length ];
		for ( int i = 0; i < unique.length; i ++ )
		{
			uniqueParameters [ i ] = String.valueOf(parameters.get ( unique [ i ] ));
		}
		//检查各唯一键传递的值个数是否一致
		for ( int i = 1; i < uniqueParameters.length; i ++ )
		{
			// Every unique key must list the same number of values. For example, CODE="a,b" with
			// VERSION="1,2" passes, but VERSION="1" gives 1 against 2 and throws
			// UniqueIsNotAccord.
			if ( uniqueParameters [ i ].split(",").length != uniqueParameters [ i - 1 ].split(",").length )
			{
				throw new Exception("com.norvono.UniqueIsNotAccord");
			}
		}
		// The inner remove builds the removal of the listed records. The outer remove applies it
		// to the document with the current, index, sort and change lists from the same history.
		remove( resourceBuddle,resourcePattern,document, resource, remove ( document, resourcePattern, DataBase.getIdentifier ( new String[]{ resourceBuddle,resourcePattern} ), resourcePattern, labels, account,unique, uniqueParameters),
				XMLSource.getInstance( ).getCurrent ( resourceBuddle,resourcePattern,history ),
				XMLSource.getInstance( ).getIndex ( resourceBuddle,resourcePattern,history ),
				XMLSource.getInstance( ).getSort ( resourceBuddle,resourcePattern,history ),
				XMLSource.getInstance( ).getChangeFromList ( resourceBuddle,resourcePattern,history ),
				XMLSource.getInstance( ).getChangeToList ( resourceBuddle,resourcePattern,history ) );
	}

	/**
	 * Runs a filtered search over the resource with active rows only, unless isInactive.norvono is
	 * true.
	 */
	@Override
	public String search(
			String requestBuddle,
			Map < String , Object > parameters,
			int pageNumber,int recordNumber,
			String account,String secret,String secrecy,
			Attachment bindingFile,
			List < Attachment > attachmentFiles,
			String context,
			String language,
			String buddleId,
			String catalogId,
			Object [] data,
			Map<String,Connection> connections) throws Exception
	{
		Map < String , Object > resourceParameters = getResourceParameters(
				requestBuddle,
				parameters,
				( String ) data [ 16 ],
				( String ) data [ 0 ],
				buddleId,
				bindingFile,
				attachmentFiles,
				context,
				language,
				catalogId,
				false );
		// The active filter is checked in the caller's map but changed in the resource parameters.
		// A caller-supplied IS_ACTIVE that is one of the labels has already been copied there by
		// getResourceParameters.
		if ( parameters.get ( "isInactive.norvono") != null && Boolean.parseBoolean ( String.valueOf(parameters.get("isInactive.norvono" ))))
		{
			resourceParameters.remove ( "IS_ACTIVE" );
		}
		else
		{
			if ( parameters.get ( "IS_ACTIVE" ) == null )
			{
				resourceParameters.put ( "IS_ACTIVE", Boolean.TRUE.toString ( ) );
			}
		}
		Object [] result = search( buddleId,resourceParameters,
				(String)data[15], 
				(String)data[16], 
				pageNumber,recordNumber,
				secret,secrecy);
		//如果是查询权限信息，则以请求资源的标识符作为结果标识
		if( "permission.search.view".equals(parameters.get( "CATALOG")))
		{
			// For CATALOG "permission.search.view", the result identifier is built from the
			// requested buddle and pattern, replacing result[1]. The other slots are passed on
			// unchanged.
			return assemble (
					( ArrayList ) result [ 0 ],
					DataBase.getIdentifier ( new String [ ] { requestBuddle,( String ) data [ 16 ] } ),
					String.valueOf(result [ 2 ]),
					( String [ ] ) result [ 3 ],
					( String [ ] ) result [ 8 ],
					( int [ ] )result [ 7 ],
					Integer.parseInt ( String.valueOf(result [ 4 ])),
					Integer.parseInt ( String.valueOf(result [ 5 ])),
					Integer.parseInt ( String.valueOf(result [ 6 ])),
					Boolean.parseBoolean(String.valueOf(parameters.get("isEncode.norvono")))
			);
		}
		else
		{
			return assemble (
					(ArrayList ) result [ 0 ],
					String.valueOf(result [ 1 ]),
					String.valueOf(result [ 2 ]),
					( String [ ] ) result [ 3 ],
					( String [ ] )  result [ 8 ],
					( int [ ] ) result [ 7 ],
					Integer.parseInt ( String.valueOf(result [ 4 ])),
					Integer.parseInt ( String.valueOf(result [ 5 ])),
					Integer.parseInt ( String.valueOf(result [ 6 ])),
					Boolean.parseBoolean(String.valueOf(parameters.get("isEncode.norvono")))
			);
		}
	}

	//资源结构定义
	@Override
	public String structure(
			String requestBuddle,
			String connectionID,
			String resource,
			Map < String , Object > parameters,
			int pageNumber,int recordNumber
	)  throws Exception
	{
		// Always returns an empty string, whatever the arguments.
		return new String ( );
	}
	//资源上传操作
	@Override
	public String upload(
			String requestBuddle,
			Map < String , Object > parameters,
			int pageNumber,int recordNumber,
			String account,String secret,String secrecy,
			Attachment bindingFile,
			List < Attachment > attachmentFiles,
			String context,
			String language,
			String buddleId,
			String catalogId,
			Object [] data,
			Map<String,Connection> connections) throws Exception
	{
		// The returned parameter map is not kept, and the method always answers with an empty
		// string.
		getResourceParameters( 
				requestBuddle,
				parameters,
				( String ) data [ 16 ],
				( String ) data [ 0 ],
				buddleId,
				bindingFile,
				attachmentFiles,
				context,
				language,
				catalogId,
				false );
		return new String ();
	}


	//提取资源参数
	private Map < String , Object > getResourceParameters(
			String requestBuddle,
			Map < String , Object > parameters,
			String resource,
			String dataCode,
			String dataBuddle,
			Attachment bindingFile,
			List < Attachment > attachmentFiles, 
			String context,
			String language,
			String catalogId,
			boolean isBuilding) throws Exception
	{
		// Builds a new map, so the caller's map is only read here. Only keys that match a resource
		// label are carried over.
		Map < String , Object > resourceParameters = new HashMap < String , Object > ( );
		//得到资源的模式的某一定义，如该模式有几个属性，分别是id，creator等具体的项目属性列表等
		Object [] resourceDefinition = XMLSource.getInstance(  ).getResourceDefinition( dataBuddle,resource );
		String [ ] labels = ( String [ ] ) resourceDefinition [ 3 ];
		// resourceDefinition[8] lists which column positions isEncoding treats as needing Base64
		// encoding.
		int [ ] encoding = ( int [ ] ) resourceDefinition [ 8 ];
		for ( int i = 0; i < labels.length; i ++  )
		{
			// A present value in an encoded column is stored as the Base64 form of its UTF-8
			// bytes. For example, "ab" becomes "YWI=".
			if ( parameters.get ( labels [ i ] ) != null )
			{
				//如果当前序号属于需要编码的属性项，则进行编码
				if ( isEncoding ( encoding,i ) )
				{
					//对属性值进行Base64编码
					resourceParameters.put ( labels [ i ],
							new String ( Base64.encodeBase64(
									String.valueOf(parameters.get ( labels [ i ])).getBytes("UTF-8")
							),"UTF-8"));
				}
				else
				{
					//向外提供的数据，将名称和值放到了一起
					resourceParameters.put ( labels [ i ], parameters.get ( labels [ i ] ));
				}
			}
			//如果需要进行初始化
			else
			{
				// During a create, each label the request omits gets an empty string, so the new
				// record has a value for every column.
				if ( isBuilding )
				{
					resourceParameters.put ( labels [ i ], new String( ) );
				}
			}
		}
		// Only the part of the catalog id before the first dot names the style directory. For
		// example, "orders.list" gives "orders", while a dot at position 0 leaves the id
		// unchanged.
		String parameterFile = catalogId;
		//截取目录标识中第一个分隔符前的部分作为样式目录名
		if ( parameterFile.indexOf(".") > 0)
		{
			parameterFile = parameterFile.substring(0, parameterFile.indexOf("."));
		}
		// Resolved to its canonical path so that isInside compares real paths.
		File styleBase = new File ( new StringBuffer ( Environment.getApplicationHome(  )).append (File.separator).append("STYLE").toString ( ) ).getCanonicalFile( );
		// Builds the path APP_HOME/STYLE/<styleSetting>/xsl/<requestBuddle>/<language>/<catalog
		// part>/<dataCode>.parameter.xsl. A missing styleSetting.norvono is appended as the text
		// "null".
		File styleFile = new File( new File ( new StringBuffer ( Environment.getApplicationHome(  )).append (File.separator).append("STYLE").append(File.separator)
				.append (parameters.get ( "styleSetting.norvono" ) ).append( File.separator ).append( "xsl"
				).append (File.separator ).append (requestBuddle).append(File.separator)
				.append(language).append (File.separator).append (parameterFile ).toString ( ) ).getCanonicalFile( ),new StringBuffer( dataCode).append(".").append("parameter").append(".").append("xsl").toString()
		);
		//如果存在参数样式文件，则合并其中定义的参数
		if ( styleFile != null && isInside ( styleBase, styleFile ) && styleFile.exists ( ) )
		{
			// Values parsed from the style file overwrite request values with the same key,
			// because they are put into the map after it.
			DatasetParameter parametersBase = DatasetParameter.getInstance(  );
			parametersBase.parse( DataBase.convert(context,styleFile.getName(), DataBase.getStyleStream(new StringBuffer( dataCode).append(".").append("parameter").toString(), styleFile), false));
			Map < String , Object > checkParameters = parametersBase.getParameters(  );
			Object [] keys = checkParameters.keySet( ).toArray( );
			for ( int i = 0; i < keys.length; i ++ )
			{
				resourceParameters.put( String.valueOf(keys [ i ] ),checkParameters.get( keys [ i ] ));
			}
		}
		//转换资源参数
		convertResourceParameters( 
				requestBuddle,
				parameters,
				dataCode,
				resource,
				dataCode,
				dataBuddle,
				bindingFile,
				attachmentFiles,
				resourceParameters );
		// convertResourceParameters runs last, so it sees both the request values and the merged
		// style values.
		return resourceParameters;
	}

	//检查文件是否位于指定目录之下
	private static boolean isInside ( File base, File file ) throws IOException
	{
		// The base path gets a trailing separator before the prefix test. Without it,
		// "/app/STYLE2/x.xsl" would pass as inside "/app/STYLE".
		String basePath = base.getCanonicalPath ( );
		if ( ! basePath.endsWith ( File.separator ) )
		{
			basePath = basePath + File.separator;
		}
		// Both paths are canonical, so ".." segments and symbolic links are resolved before
		// comparing. A style setting that climbs out of STYLE makes this return false, and the
		// style file is then skipped.
		return file.getCanonicalPath ( ).startsWith ( basePath );
	}
}
