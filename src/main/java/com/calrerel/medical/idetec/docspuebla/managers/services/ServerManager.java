package com.calrerel.medical.idetec.docspuebla.managers.services;

import android.graphics.Bitmap;

import com.calrerel.medical.idetec.docspuebla.commons.CONSTANTS;
import com.calrerel.medical.idetec.docspuebla.commons.TOOLS;

import java.net.ConnectException;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Esta clase es la encargada de hacer las peticiones al servidor
 */
public class ServerManager {
	/**
	 * Esta es la funcion que realiza la peticion al servidor
	 * Se debe mandar llamar de la mejor manera y evitar afectar el desempeno de la  aplicacion. 
	 * @param serverRequest: String con el request para ser enviado al servidor
	 * @param webServiceMethod: String con el nombre del metodo para consumir del webservice
	 * @param image: imagen opcional que se envia en base 64
	 * @return String con la respuesta del servidor
	 */
	public static String sendRequest(String serverRequest, String webServiceMethod, Bitmap image){
		
		SoapObject request = new SoapObject(CONSTANTS.NAMESPACE, webServiceMethod);
		request.addProperty("z",serverRequest);
        // The "a" property is sent only when there is an image. Without one the service receives
        // only "z".
        if(image != null)
		    request.addProperty("a", TOOLS.createBitMapToString(image));
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
		envelope.dotNet = true;
		
		envelope.setOutputSoapObject(request);

		HttpTransportSE androidHttpTransport = new HttpTransportSE(CONSTANTS.getServerUrl());
		// Returned unchanged when the connection is refused. This method therefore never returns
		// null.
		String resTxt = "No se pudo hacer la petici\u00f3n al servidor\nValida tu conexi\u00f3n a internet";
		try{
			androidHttpTransport.call(CONSTANTS.SOAPACTION+webServiceMethod, envelope);
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			resTxt = response.toString();
		}catch(ConnectException e){
			// sin conexion: se devuelve el mensaje por defecto
		}	catch(Exception e){
			// Any other failure, including an unexpected response type, returns the exception text
			// in place of the server reply.
			resTxt = e.toString();
		}
		return resTxt;
	}
}
