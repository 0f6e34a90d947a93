/*
 * Declares the measurement operations that MeasurementServiceStub dispatches incoming binder
 * transactions to. Arguments are parcelled zz* objects, strings, flags, a long or a Bundle. Query
 * methods return lists, a string or bytes, which the stub writes back to the caller.
 */
package measurement.service;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.measurement.internal.zzac;
import com.google.android.gms.measurement.internal.zzaw;
import com.google.android.gms.measurement.internal.zzkw;
import com.google.android.gms.measurement.internal.zzq;

import java.util.List;

public interface MeasurementService extends IInterface {


  void disableAnalytics(zzq zzq)
      throws RemoteException;

  void removeAppInstance(zzq zzq)
      throws RemoteException;

  /**
   * This method, clearConditionalUserProperty and fetchEvents declare no RemoteException, so their
   * implementations cannot throw that checked exception.
   */
  void logEventSimple(zzaw zzaw, String a, String b);

  void setConditionalUserProperty(zzac zzac, zzq zzq)
      throws RemoteException;

  void clearConditionalUserProperty(zzac zzac);


  /**
   * Reached through transaction code 10, where the long is read from the parcel before the three
   * strings.
   */
  void setDefaultEventParameters(long timestamp,String a,String b,String c)
          throws RemoteException;

  void beginSession(zzq zzq)
          throws RemoteException;

  String getAppInstanceId(zzq zzq)
          throws RemoteException;

  void setUserProperty(zzkw zzkw, zzq zzq) throws RemoteException;
  

  List getUserPropertiesForApp(String a,String b,boolean c,zzq zzq)
          throws RemoteException;
  

  List getUserProperties(String a,String b,String c,boolean d)
          throws RemoteException;

  List getSessionId(String a,String b,String c)
      throws RemoteException;


  byte[] getEventBytes(zzaw zzaw, String a)
      throws RemoteException;


  void setConsentDefaults(Bundle bundle, zzq zzq)
          throws RemoteException;

  List getConditionalUserProperties(String a,String b,zzq zzq)
      throws RemoteException;

  void initialize(zzq zzq)
          throws RemoteException;

  void logEvent(zzaw zzaw, zzq zzq)
          throws RemoteException;

  /**
   * Reached through code 7, where the zzq is read before the boolean and the returned list is
   * written with writeTypedList.
   */
  List fetchEvents(zzq zzq, boolean z);
}
