/*
 * Stand-in for the AmberPoint nano-agent SDK, a proprietary product that cannot be had here:
 * only what the monitoring agents use. It keeps what it is handed (see MessageServiceBase.RECORDS).
 */
package com.amberpoint.nanoagent.messaging.messages;

import com.amberpoint.nanoagent.messaging.DetectionMode;
import com.amberpoint.util.nanoagent.ServiceGenre;

/** The record of a request, as a nano-agent hands it in. */
public class BasicRequestMessage
{
	protected ServiceGenre genre;
	protected String clientAddress;
	protected String operationName;
	protected String serviceName;
	protected String serviceNamespace;
	protected String operationNamespace;
	protected String interactionId;
	protected String messageId;
	protected String contentType;
	protected String soapAction;
	protected String requestUri;
	protected String requestPath;
	protected String protocol;
	protected IMessageContent content;
	protected WebMethod method;
	protected DetectionMode mode;
	protected long startTime = -1;

	public BasicRequestMessage(ServiceGenre genre, String messageId)
	{
		this.genre = genre;
		this.messageId = messageId;
	}

	public void setRequestURI(String uri)
	{
		requestUri = uri;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public void setOperationNameSpace(String ns)
	{
		operationNamespace = ns;
	}

	public void setServiceNameSpace(String ns)
	{
		serviceNamespace = ns;
	}

	public void setServiceName(String name)
	{
		serviceName = name;
	}

	public void setOperationName(String name)
	{
		operationName = name;
	}

	public void setClientAddress(String address)
	{
		clientAddress = address;
	}

	public void setWebMethod(WebMethod method)
	{
		this.method = method;
	}

	public void setSoapAction(String action)
	{
		soapAction = action;
	}

	public void setRequestPath(String path)
	{
		requestPath = path;
	}

	public String getServiceName()
	{
		return serviceName;
	}

	public String getOperation()
	{
		return operationName;
	}

	/** @return the record as name=value pairs, the content last */
	public String toString()
	{
		return "request serviceName=" + serviceName + ", operationName=" + operationName
				+ ", serviceNamespace=" + serviceNamespace + ", operationNamespace=" + operationNamespace
				+ ", soapAction=" + soapAction + ", clientAddress=" + clientAddress + ", requestUri=" + requestUri
				+ ", requestPath=" + requestPath + ", protocol=" + protocol + ", method=" + method
				+ ", mode=" + mode + ", messageId=" + messageId + ", interactionId=" + interactionId
				+ ", startTime=" + startTime + ", contentType=" + contentType + ", content=" + content;
	}
}
