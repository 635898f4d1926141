package com.calrerel.medical.idetec.docspuebla.managers.services;

import com.calrerel.medical.idetec.docspuebla.commons.CONSTANTS;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Esta clase es la encargada de hacer las peticiones al servidor
 */
public class ServerImageManager {
	/**
	 * Esta es la funcion que realiza la peticion al servidor
	 * Se debe mandar llamar de la mejor manera y evitar afectar el desempeno de la  aplicacion. 
	 * @param serverRequest: String con el request para ser enviado al servidor
	 * @param imagen64String: String con la imagen en base 64
	 * @param webServiceMethod: String con el nombre del metodo para consumir del webservice
	 * @return String con la respuesta del servidor
	 */
	public static String sendRequest(String serverRequest, String imagen64String, String webServiceMethod) {
		
		// The request text goes in property "z" and the base 64 image in "a". Both names and the
		// NAMESPACE must match the service method's parameters.
		SoapObject request = new SoapObject(CONSTANTS.NAMESPACE, webServiceMethod);
		request.addProperty("z",serverRequest);
		request.addProperty("a",imagen64String);
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        // Makes ksoap2 format the envelope the way .NET web services expect.
        envelope.dotNet = true;

        envelope.setOutputSoapObject(request);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(CONSTANTS.getServerUrl());
		
		String resTxt = null;
		try{
			// The SOAP action is the namespace plus the method name. It must stay in step with the
			// SoapObject namespace above.
			androidHttpTransport.call(CONSTANTS.SOAPACTION+webServiceMethod, envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();	
			resTxt = response.toString();
		}catch(Exception e){
			// Failures return the exception text instead of null. Callers see it as an ordinary
			// response string.
			resTxt = e.toString();
		}
		return resTxt;
	}
}
