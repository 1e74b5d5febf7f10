/*
 * Downloads one file from an FTP server over a raw control socket in passive mode. The constructor
 * takes host and file from the parsed URI and derives the directory. getFTPConnection opens the
 * control connection and checks the greeting; login, cd and getConnection then send USER, PASS,
 * SYST, CWD, TYPE, PASV and RETR in that order, each through Do and readReply. The data socket it
 * returns is paired with its still-open control socket in the controls map until
 * closeFTPConnection closes both. run streams that data socket into the target file, or, when
 * totalSize is already positive, hands the work to the inherited multi-part steps.
 */
package com.norvono.dirigible.gear.net.snatch;

import com.norvono.dirigible.gear.IOBase;
import com.norvono.dirigible.gear.exception.BaseException;
import com.norvono.dirigible.gear.net.NetAdapter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FTPSnatch extends NetSnatch
{
	/**
	 * ************************************** <br/>
	 * 文本类型<br/>
	 * ************************************** <br/>
	 */
	public static final String[] textTypes = {
		".txt",
		".htm",
		".html",
		".shtml",
		".css",
		".js",
		".pl",
		".php",
		".h",
		".c",
		".hpp",
		".cpp",
		".java",
		".sql",
		".4gl",
		".bat",
		".sh",
		".awk"
	};
	
	/**
	 * ************************************** <br/>
	 * 协议<br/>
	 * ************************************** <br/>
	 */
	public static final String PROTOCOL = "ftp";
	
	/**
	 * ************************************** <br/>
	 * FTP控制端口<br/>
	 * ************************************** <br/>
	 */
	public static final int PORT = 21;
	
	/**
	 * ************************************** <br/>
	 * 阻塞超时（毫秒）<br/>
	 * ************************************** <br/>
	 */
	public static final int TIMEOUT = 10000;
	
	/**
	 * ************************************** <br/>
	 * 抓取类名<br/>
	 * ************************************** <br/>
	 */
	private static final String SNATCHERNAME = FTPSnatcher.class.getName();
	
	/**
	 * ************************************** <br/>
	 * 基本变量<br/>
	 * 不必客户单独设定，从地址中自己解析。<br/>
	 * host,path,file从地址中剥离，account,password由客户设定。<br/>
	 * ************************************** <br/>
	 */
	private String host;
	/**
	 * Directory sent with CWD; this is separate from the local storage path given to the
	 * superclass constructor.
	 */
	private String path;
	/**
	 * Full remote path; RETR sends it unchanged even after CWD, and its suffix picks the transfer
	 * type.
	 */
	private String file;
	private String account; 
	private String password; 
	/**
	 * The control connection of each data socket handed out, kept open until its data is read.
	 */
	private Map<Socket, Socket> controls = new ConcurrentHashMap<Socket, Socket>();
	
	
	/**
	 * ************************************** <br/>
	 * Constructor<br/>
	 * <br/>
	 * @param URI 地址<br/>
	 * @param path 本地存储路径<br/>
	 * @param name 本地存储名称<br/>
	 * @param account 账号<br/>
	 * @param password 密码<br/>
	 * @throws Exception<br/>
	 * ************************************** <br/>
	 */
	public FTPSnatch(String URI, String path, String name, String account, String password) throws Exception
	{
		// site is read right after this call, so the superclass constructor must already have set
		// it.
		super(URI, path, name, PROTOCOL);
		
		snatcherName = SNATCHERNAME;
		this.account = account;
		this.password = password;
		host = site.getHost();
		file = site.getFile();
		// The path is the part before the last '/'; for "/a.txt" it is the root "/".
		this.path = file.lastIndexOf('/')>0 ? file.substring(0, file.lastIndexOf('/')) : "/";
	}
	
	/**
	 * ************************************** <br/>
	 * Snatch<br/>
	 * ************************************** <br/>
	 */
	@Override
	public void run()
	{
		try
		{
			// getConnection is the code shown that sets totalSize, from the RETR reply, so this
			// branch runs only when a positive size is present before run starts.
			if(totalSize>0)
			{
				// Replaces any list left from an earlier run before InitializeSnatcher is called.
				snatcherList = new ArrayList<>();
				InitializeSnatcher();
				if(!isStop)
				{
					Finalize();
					Clean();
				}
			}
			else
			{ // One Thread
				// RETR has already been issued on the returned data socket, so reading it yields
				// the file bytes; its control socket is closed later through closeFTPConnection.
				Socket socket = getFTPConnection();
				InputStream is = null;
				FileOutputStream fos = null;
				try
				{
					is = socket.getInputStream();
					fos = new FileOutputStream(target);
					// Copies the data stream to the target file channel until the stream ends,
					// which happens when the server closes the data connection after the transfer.
					IOBase.write(Channels.newChannel(is), fos.getChannel());
				}
				catch (FileNotFoundException fnfe)
				{
					BaseException te = new BaseException(fnfe);
					te.setAppendMessage(netAddress + " : " + target.getAbsolutePath());
					throw te;
				}
				catch (IOException ioe)
				{
					BaseException te = new BaseException(ioe);
					te.setAppendMessage(netAddress + " : " + target.getAbsolutePath());
					throw te;
				}
				finally
				{
					try
					{
						// The file and stream close before the sockets; if one close throws, the
						// later ones are skipped and the error is rethrown as BaseException.
						if (fos != null) fos.close();
						if (is != null) is.close();
						if(socket != null) closeFTPConnection(socket);
					}
					catch (IOException ioe)
					{
						BaseException te = new BaseException(ioe);
						te.setAppendMessage(netAddress);
						throw te;
					}
				}
			}
			
		}
		catch(Exception e)
		{
			// Any failure in either branch, including BaseException from the FTP steps, ends here
			// instead of leaving run.
			RecordError(e);
		}
	}
	
	/**
	 * ************************************** <br/>
	 * 获取FTP连接<br/>
	 * 同时根据具体操作，初始化FTP客户端每个执行命令下服务器的返回信息<br/>
	 * <br/>
	 * @return<br/>
	 * @throws Exception 任何异常表示连接中断<br/>
	 * ************************************** <br/>
	 */
	public Socket getFTPConnection() throws Exception
	{
		Socket socket = null;
		BufferedReader reader = null;
		BufferedWriter writer = null;
		try
		{
			// Port 21 and a 10000 ms connect timeout are fixed; this code does not read a port
			// from the URI.
			socket = NetAdapter.getSyncConnection(host, PORT, TIMEOUT);
			// Reader and writer use the platform default charset, so non-ASCII paths and names
			// depend on the JVM's encoding.
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
			
			String response = readReply(reader);
			// The server must greet with 220; readReply has already consumed a multi-line greeting
			// up to its last line.
			if (!response.startsWith("220"))
			{
				BaseException te = new BaseException();
				te.setAppendMessage(host + " : " + PORT + ":<connection>:" + response);
				throw te;
			}
			
			/*
			 * 登录
			 */
			login(reader, writer);
			
			/*
			 * 转移到指定目录
			 */
			cd(reader, writer);
			
			/*
			 * 获取socket
			 */
			Socket data = getConnection(reader, writer);
			// The control connection stays open while the data is read; closeFTPConnection
			// closes both.
			controls.put(data, socket);
			// Nulling the locals before the return keeps the finally block from closing the
			// control connection that controls now holds.
			reader = null;
			writer = null;
			socket = null;
			return data;
		}
		catch (IOException ioe)
		{
			BaseException te = new BaseException(ioe);
			te.setAppendMessage(host + " : " + PORT);
			throw te;
		}
		finally
		{
			try
			{
				if (reader != null)
				{
					reader.close();
				}
				if (writer != null)
				{
					writer.close();
				}
				if (socket != null)
				{
					socket.close();
				}
			}
			catch (IOException ioe)
			{
				BaseException te = new BaseException(ioe);
				te.setAppendMessage(host + " : " + PORT);
				throw te;
			}
		}
	}
	
	/**
	 * Closes a data socket from getFTPConnection and then its control connection.
	 */
	public void closeFTPConnection(Socket data) throws IOException
	{
		// A socket that did not come from getFTPConnection, or was already passed here, has no
		// entry, so only that socket is closed.
		data.close();
		Socket control = controls.remove(data);
		if (control != null) control.close();
	}

	/**
	 * Reads one reply; a multi-line reply ("123-" up to "123 ") is read to its last line.
	 */
	private String readReply(BufferedReader reader) throws IOException
	{
		// Returns null if the server closes the connection before a reply arrives.
		String response = reader.readLine();
		if (response != null && response.matches("\\d{3}-.*"))
		{
			// For "230-Welcome", lines are read until one starting with "230 ", and that final
			// line is returned, so callers test only its code.
			String last = response.substring(0, 3) + " ";
			while (response != null && !response.startsWith(last))
			{
				response = reader.readLine();
			}
		}
		return response;
	}

	/**
	 * ************************************** <br/>
	 * 根据指定动作发送FTP命令<br/>
	 * 抓取响应信息<br/>
	 * 动作失败在此抛出任何异常<br/>
	 * <br/>
	 * @param action 参数化的FTP命令<br/>
	 * @param reader<br/>
	 * @param writer<br/>
	 * @return response 响应信息<br/>
	 * @throws Exception<br/>
	 * ************************************** <br/>
	 */
	private String Do(String action, BufferedReader reader, BufferedWriter writer) throws Exception
	{
		try
		{
			// FTP commands end in CRLF, and the flush is needed because the writer is buffered
			// while the server answers only a complete line.
			writer.write(action + "\r\n");
			writer.flush();
			return readReply(reader);
		}
		catch (IOException ioe)
		{
			BaseException te = new BaseException(ioe);
			// 密码不写入异常信息
			te.setAppendMessage(action.startsWith("PASS ") ? "PASS ****" : action);
			throw te;
		}
	}
	
	/**
	 * ************************************** <br/>
	 * 登录<br/>
	 * 没有考虑匿名登陆的情况<br/>
	 * <br/>
	 * @param reader<br/>
	 * @param writer<br/>
	 * @throws Exception<br/>
	 * ************************************** <br/>
	 */
	private void login(BufferedReader reader, BufferedWriter writer) throws Exception
	{
		String response = new String();
		// 登录帐号命令
		response = Do("USER " + account, reader, writer);
		// 230 means no password is needed, yet PASS is still sent next and must then answer 230 or
		// 202.
		if (!response.startsWith("230") && !response.startsWith("331") /*由服务器缺省实现决定是否需要密码*/)
		{
			BaseException te = new BaseException();
			te.setAppendMessage(host + " : " + PORT + ":USER:" + response);
			throw te;
		}
		
		// 密码命令
		response = Do("PASS " + password, reader, writer);
		if (!response.startsWith("230") && !response.startsWith("202") /*由服务器缺省实现决定是否忽略密码*/)
		{
			BaseException te = new BaseException();
			te.setAppendMessage(host + " : " + PORT + ":PASS:" + response);
			throw te;
		}
		
		// 系统命令
		response = Do("SYST ", reader, writer);
		// The usual answer to SYST is 215; its reply text is checked but not kept.
		if (!response.startsWith("230") && !response.startsWith("202") && !response.startsWith("215") /*由服务器缺省实现决定*/)
		{
			BaseException te = new BaseException();
			te.setAppendMessage(host + " : " + PORT + ":SYST:" + response);
			throw te;
		}
	}
	
	/**
	 * ************************************** <br/>
	 * 指向操作目录<br/>
	 * 如果需要对多个目录下的多个文件进行抓取则需要客户在FTP连接之后增加若干次此步骤<br/>
	 * <br/>
	 * @param reader<br/>
	 * @param writer<br/>
	 * @throws Exception<br/>
	 * ************************************** <br/>
	 */
	private void cd(BufferedReader reader, BufferedWriter writer) throws Exception
	{
		String response = new String();
		
		/*
		 * 转移到指定目录
		 */
		response = Do("CWD " + path, reader, writer);
		// Only 250 is accepted; any other reply, such as 550 for a missing directory, aborts the
		// connection setup.
		if (!response.startsWith("250"))
		{
			BaseException te = new BaseException();
			te.setAppendMessage(host + " : " + PORT + ":CWD:" + response);
			throw te;
		}
	}
	
	/**
	 * ************************************** <br/>
	 * FTPGet<br/>
	 * 未涉及到PORT及之后命令在FTP客户端中使用较少<br/>
	 * << RFC 959>> :"In general, the user will want to direct his attention to the FTP commands: <br/>
	 * 		  MODE, TYPE, STRUCTURE, ALLOCATE, RESTART, STOR, STOU, and APPE"<br/>
	 * <br/>
	 * @param reader<br/>
	 * @param writer<br/>
	 * @return 被动模式下的数据连接socket<br/>
	 * @throws Exception<br/>
	 * ************************************** <br/>
	 */
	private Socket getConnection(BufferedReader reader, BufferedWriter writer) throws Exception
	{
		String response = new String();
		
		// 设置文件传输类型命令
		response = Do("TYPE " + getFileTransferType(), reader, writer);
		// TYPE comes before PASV and RETR, so the server converts line endings for 'A' and sends
		// the bytes unchanged for 'I'.
		if (!response.startsWith("200"))
		{
			BaseException te = new BaseException();
			te.setAppendMessage(host + " : " + PORT + ":TYPE:" + response);
			throw te;
		}
		
		// 被动模式
		response = Do("PASV", reader, writer);
		if (!response.startsWith("227"))
		{
			BaseException te = new BaseException();
			te.setAppendMessage(host + " : " + PORT + ":PASV:" + response);
			throw te;
		}
		String connectionInfo = new String();
		// Extracts the text between the parentheses: "227 Entering Passive Mode (1,2,3,4,5,6)"
		// gives "1,2,3,4,5,6". Without parentheses, connectionInfo stays empty and getFTPPort
		// returns 0.
		if (response.indexOf('(') > 0 && response.indexOf(')') > 0 && response.indexOf('(') < response.indexOf(')'))
		{
			connectionInfo = response.substring(response.indexOf('(') + 1, response.indexOf(')'));
		}
		// 数据连接使用控制连接的主机，仅采用PASV响应中的端口
		Socket socket = NetAdapter.getSyncConnection(host, getFTPPort(connectionInfo), TIMEOUT);
		
		// 传输命令
		response = Do("RETR " + file, reader, writer);
		// The data socket is connected before RETR goes out; 125 and 150 both mean the transfer is
		// opening.
		if (!response.startsWith("125") && !response.startsWith("150"))
		{
			BaseException te = new BaseException();
			te.setAppendMessage(host + " : " + PORT + ":RETR:" + response);
			throw te;
		}
		String fileInfo = new String();
		// A reply ending in "(1234 bytes)" sets totalSize to 1234; without parentheses, or with no
		// space inside them, totalSize is left unchanged.
		if (response.indexOf('(') > 0 && response.indexOf(')') > 0 && response.indexOf('(') < response.indexOf(')'))
		{
			fileInfo = response.substring(response.indexOf('(') + 1, response.indexOf(')'));
			if(fileInfo.indexOf(' ')>0)
			{
				try
				{
					totalSize = Long.parseLong(fileInfo.substring(0, fileInfo.indexOf(' ')));
				}
				catch (NumberFormatException nfe)
				{
					BaseException te = new BaseException(nfe);
					te.setAppendMessage(fileInfo.substring(0, fileInfo.indexOf(' ')));
					throw te;
				}
			}
		}
		
		return socket;
	}
	
	/**
	 * ************************************** <br/>
	 * 获取文件传输类型<br/>
	 * <br/>
	 * @return type 传输类型<br/>
	 * 
	 */
	private char getFileTransferType()
	{
		char type = 'I';
		// The suffix starts at the last '.', so "/doc/notes.txt" gives ".txt" and 'A'.
		// "/v1.2/data" gives ".2/data" and "README.TXT" gives ".TXT", and both get 'I' because the
		// match is exact and case-sensitive.
		if (file.lastIndexOf('.') > 0)
		{
			String suffix = file.substring(file.lastIndexOf('.'));
			for (int i = 0; i < textTypes.length; i++)
			{
				if (suffix.equals(textTypes[i]))
				{
					type = 'A';
					break;
				}
			}
		}
		return type;
	}
	
	/**
	 * ************************************** <br/>
	 * 获取FTP地址<br/>
	 * 以示范形式处理<br/>
	 * <br/>
	 * @return host<br/>
	 * ************************************** <br/>
	 */
	private String getFTPAddress(String address)
	{
		String FTPAddress = new String();
		for (int i = 0; i < 4; i++)
		{
			if (address.indexOf(',') > 0)
			{
				if (i == 0)
				{
					FTPAddress = address.substring(0, address.indexOf(','));
				}
				else
				{
					FTPAddress = FTPAddress + "." + address.substring(0, address.indexOf(','));
				}
				address = address.substring(address.indexOf(',') + 1);
			}
		}
		
		return FTPAddress;
	}
	
	/**
	 * ************************************** <br/>
	 * 获取FTP端口<br/>
	 * 以示范形式处理<br/>
	 * <br/>
	 * @return port<br/>
	 * ************************************** <br/>
	 */
	private int getFTPPort(String address) throws Exception
	{
		String part1 = new String();
		String part2 = new String();
		// Passes 0 to 3 drop the four address fields, pass 4 keeps the fifth field, and the last
		// field, which has no comma after it, lands in part2: for "1,2,3,4,5,6", part1 is "5" and
		// part2 is "6".
		for (int i = 0; i < 6; i++)
		{
			if (address.indexOf(',') > 0)
			{
				if (i == 4)
				{
					part1 = address.substring(0, address.indexOf(','));
				}
				address = address.substring(address.indexOf(',') + 1);
			}
			else
			{
				part2 = address;
			}
		}
		
		int FTPPort = 0;
		// With fewer than six fields, part1 stays empty and 0 is returned; "1,2,3,4,5" is one such
		// case.
		if (part1.length() > 0 && part2.length() > 0)
		{
			try
			{
				// The fifth field is the high byte and the sixth the low byte: 5*256+6 = 1286.
				FTPPort = Integer.parseInt(part1) * 256 + Integer.parseInt(part2);
			}
			catch (NumberFormatException nfe)
			{
				BaseException te = new BaseException(nfe);
				te.setAppendMessage(part1 + " or " + part2);
				throw te;
			}
		}
		
		return FTPPort;
	}
	
	/**
	 * ************************************** <br/>
	 * Accessories<br/>
	 * ************************************** <br/>
	 */
	public String getHost()
	{
		return host;
	}
	
	public String getAccount()
	{
		return account;
	}
	
	public String getPassword()
	{
		return password;
	}
	

}
