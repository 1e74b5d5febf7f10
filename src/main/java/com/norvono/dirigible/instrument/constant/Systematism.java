package com.norvono.dirigible.instrument.constant;

/**
 * 系统参数集合
 */
public interface Systematism 
{
	
	
	//----------------------------------------------------------------------------------------------------------------------------------------------------
	//------------- 常量 -----------------------------------------------------------------------------------------------------------------------
	//----------------------------------------------------------------------------------------------------------------------------------------------------
	
	
	/**
	 * 系统资源名称
	 */
	public static final String RESOURCE_NAME = "systematism";
	
	/**
	 * 管理员帐户
	 */
	public static final String MANAGER_ACCOUNT = "admin";
	
	/**
	 * 线程处理类
	 */
	public static final String THREAD_PROCESS_CLASS				= "THREAD_PROCESS_CLASS";
	
	/**
	 * 系统默认样式
	 */
	public static final String DEFAULT_STYLE					= "DEFAULT_STYLE";
	
	/**
	 * 系统语言
	 */
	public static final String DEFAULT_LANGUAGE					= "DEFAULT_LANGUAGE";	
	
	/**
	 * 输出日志级别
	 */
	public static final String LOG_LEVEL						= "LOG_LEVEL";

	/**
	 * 内部日志级别
	 */
	public static final String INFO_LEVEL						= "INFO_LEVEL";
	
	/**
	 * 最大参数组数
	 */
	public static final String MAX_PARAMETER_GROUP				= "MAX_PARAMETER_GROUP";	
	
	/**
	 * 提取数据缓存大小
	 */
	public static final String BUFFER_SIZE						= "BUFFER_SIZE";	
	
	/**
	 * 线程池数量
	 */
	public static final String POOL_SIZE						= "POOL_SIZE";	
	
	/**
	 * 线程优先处理数量
	 */
	public static final String THREAD_PROCESS_NUMBER			= "THREAD_PROCESS_NUMBER";
	
	/**
	 * 协同响应百分比
	 */
	public static final String SYNERGY_EQUILIBRIUM_PERCENT			= "SYNERGY_EQUILIBRIUM_PERCENT";
	
	/**
	 * 最大限制传输数据
	 */
	public static final String REQUEST_SIZE						= "REQUEST_SIZE";
	
	/**
	 * 最大限制文件大小
	 */
	public static final String FILE_SIZE						= "FILE_SIZE";	
	
	/**
	 * 用户头像图标像素
	 */
	public static final String HEAD_ICON_SIZE					= "HEAD_ICON_SIZE";			
	
	/**
	 * 是否使用站点建立单点登录
	 */
	public static final String USE_DOMAIN						= "USE_DOMAIN";
	
	/**
	 * 传输条目消息安全参数
	 */
	public static final String SECURITY_REQUEST_HEADER			= "SECURITY_REQUEST_HEADER";
	
	/**
	 * 远程服务地址额外配置
	 */
	public static final String SERVICE_ADDRESS					= "SERVICE_ADDRESS";

	
	
	/**
	 * 配置属性默认时间格式
	 */
	public static final String DATEFORMAT_STYLE					= "DATEFORMAT_STYLE";	
	
	/**
	 * 算法组件批处理数量
	 */
	public static final String BATCH_NUMBER						= "BATCH_NUMBER";	
	
	/**
	 * 安全校验执行类
	 */
	public static final String SECRET_VALIDATION_CLASS			= "SECRET_VALIDATION_CLASS";	
	
	/**
	 * 保密校验执行类
	 */
	public static final String SECRECY_VALIDATION_CLASS			= "SECRECY_VALIDATION_CLASS";
	
	/**
	 * 权限校验执行类
	 */
	public static final String PERMISSION_VALIDATION_CLASS		= "PERMISSION_VALIDATION_CLASS";
	
	/**
	 * 是否启用安全机制
	 */
	public static final String IS_SECURITY						= "IS_SECURITY";
	
	/**
	 * 是否启用Activiti流程引擎
	 */
	public static final String IS_BPM_ACTIVITI					= "IS_BPM_ACTIVITI";	
	
	/**
	 * 安全管理器
	 */
	public static final String MANAGER							= "MANAGER";	
	
	/**
	 * 签名验证器
	 */
	public static final String VALIDATOR						= "VALIDATOR";	
	
	/**
	 * 证书提供者
	 */
	public static final String PROVIDER							= "PROVIDER";	
	
	/**
	 * 对称算法
	 */
	public static final String ALGORITHM						= "ALGORITHM";
	
	/**
	 * 对称密钥长度
	 */
	public static final String DIGIT							= "DIGIT";			
	
	/**
	 * 对称填充
	 */
	public static final String PADDING							= "PADDING";			
	
	/**
	 * 非对称算法
	 */
	public static final String NONALGORITHM						= "NONALGORITHM";
	
	/**
	 * 非对称密钥长度
	 */
	public static final String NONDIGIT							= "NONDIGIT";			
	
	/**
	 * 非对称填充
	 */
	public static final String NONPADDING						= "NONPADDING";		
	
	
	/**
	 * 密钥标识类型
	 */
	public static final String KEY_IDENTIFIER_TYPE				= "KEY_IDENTIFIER_TYPE";
	
	/**
	 * 规范化方法
	 */
	public static final String CANONICALIZATION_METHOD			= "CANONICALIZATION_METHOD";
	
	/**
	 * 随机字符集
	 */
	public static final String CHARSET							= "CHARSET";	
	
	
	/**
	 * 伪随机算法
	 */
	public static final String RANDOM_ALGORITHIM				= "RANDOM_ALGORITHIM";	
	
	/**
	 * 随机长度
	 */
	public static final String RANDOM_LENGTH					= "RANDOM_LENGTH";		
	
	
	
	/**
	 * 默认保护密码
	 */
	public static final String PROTECTION_PASSWORD				= "PROTECTION_PASSWORD";			
	
	/**
	 * 远程服务对应的本地请求前缀
	 */
	public static final String SERVICE_PREFIX					= "SERVICE_PREFIX";		
	
	
	/**
	 * 系统ID
	 */
	public static final String SYSTEM_ID						= "SYSTEM_ID";			
	
	
	/**
	 * 巡检延时
	 */
	public static final String INSPECT_DELAY						= "INSPECT_DELAY";
	
	/**
	 * 热加载延时
	 */
	public static final String HOT_DELAY						= "HOT_DELAY";
	
	/**
	 * 检查延时
	 */
	public static final String CHECK_DELAY						= "CHECK_DELAY";
	
	
	/**
	 * HTTP连接请求超时
	 */
	public static final String HTTP_CONNECTION_REQUEST_TIMEOUT	= "HTTP_CONNECTION_REQUEST_TIMEOUT";
	
	
	/**
	 * HTTP连接超时
	 */
	public static final String HTTP_CONNECT_TIMEOUT				= "HTTP_CONNECT_TIMEOUT";
	
	
	/**
	 * HTTP套接字超时
	 */
	public static final String HTTP_SOCKET_TIMEOUT				= "HTTP_SOCKET_TIMEOUT";	
	
	
	
	/**
	 * 邮件服务器主机名
	 */
	public static final String EMAIL_HOST_NAME					= "EMAIL_HOST_NAME";
	
	/**
	 * 邮件发件人
	 */
	public static final String EMAIL_FROM						= "EMAIL_FROM";			
	
	/**
	 * 邮件认证信息
	 */
	public static final String EMAIL_AUTHENTICATION			    = "EMAIL_AUTHENTICATION";

	
	/**
	 * 连接重建时间周期
	 */
	public static final String CONNECTION_REBUILD_PERIOD		= "CONNECTION_REBUILD_PERIOD";			
	
	
	
	//----------------------------------------------------------------------------------------------------------------------------------------------------
	//------------- 特殊配置属性 -----------------------------------------------------------------------------------------------------------------------
	//----------------------------------------------------------------------------------------------------------------------------------------------------	
	
	/**
	 * 配置属性 - 路径标识符
	 */
	public static final String COMPASS_IDENTIFIER				= "COMPASS_IDENTIFIER";		
	
	/**
	 * 配置属性 - 路径连接描述
	 */
	public static final String COMPASS_CONNECTION_DESCRIPTION	= "COMPASS_CONNECTION_DESCRIPTION";			
	
	
	//------------------- 追溯数据需要的数据 
	/**
	 * 配置属性 - 追溯标识符
	 */
	public static final String APPEND_IDENTIFIER				= "APPEND_IDENTIFIER";		
	
	/**
	 * 配置属性 - 追溯连接描述
	 */
	public static final String APPEND_CONNECTION_DESCRIPTION	= "APPEND_CONNECTION_DESCRIPTION";			
	
	
	/**
	 * 数据升级提交的阈值
	 */
	public static final String TABLE_RECORD_THRESHOLD			= "TABLE_RECORD_THRESHOLD";	
	
	
	/**
	 * 配置属性 - 列表生成时交叉次数
	 */
	public static final String INTERSECTION_NUMBER				= "INTERSECTION_NUMBER";
	
	
}
