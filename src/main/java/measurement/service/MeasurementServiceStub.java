/*
 * Server side of the measurement binder interface. zza takes a transaction code and its data
 * parcel, reads the arguments in a fixed order and calls the matching MeasurementService method.
 * It then writes a no-exception status and any result to reply. Subclasses supply the method
 * bodies. Arguments must be read in the order the client wrote them, or every later field is
 * misread.
 */
package measurement.service;

import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.measurement.zzbn;
import com.google.android.gms.internal.measurement.zzbo;
import com.google.android.gms.measurement.internal.zzac;
import com.google.android.gms.measurement.internal.zzaw;
import com.google.android.gms.measurement.internal.zzkw;
import com.google.android.gms.measurement.internal.zzq;

import java.util.List;

public abstract class MeasurementServiceStub extends zzbn implements MeasurementService {

  public MeasurementServiceStub() {
    super("com.google.android.gms.measurement.internal.IMeasurementService");
  }


  @Override
  protected final boolean zza(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException {
    switch (code) {
      case 1:
      {
        // Typed arguments are read through zzbo.zza with that type's CREATOR and then cast to the
        // named type.
        zzaw arg0 = (zzaw) zzbo.zza(data,zzaw.CREATOR);
        zzq arg1 = (zzq) zzbo.zza(data,zzq.CREATOR);
        // In every case zzbo.zzc(data) runs after all arguments are read and before the service
        // method is called.
        zzbo.zzc(data);
        this.logEvent(arg0, arg1);
        // The status is written before any result, so the client reads it first. If the method
        // throws, nothing is written and the exception leaves zza.
        reply.writeNoException();
        break;
      }

      case 2:
      {
        zzkw arg0 = (zzkw) zzbo.zza(data,zzkw.CREATOR);
        zzq arg1 = (zzq) zzbo.zza(data,zzq.CREATOR);
        zzbo.zzc(data);
        this.setUserProperty(arg0, arg1);
        reply.writeNoException();
        break;
      }

      case 4:
      {
        zzq arg0 = (zzq) zzbo.zza(data,zzq.CREATOR);
        zzbo.zzc(data);
        this.removeAppInstance(arg0);
        reply.writeNoException();
        break;
      }

      case 5:
      {
        zzaw arg0 = (zzaw) zzbo.zza(data,zzaw.CREATOR);
        // Strings are read straight from data in the order they were written; either may be null.
        String arg1 = data.readString();
        String arg2 = data.readString();
        zzbo.zzc(data);
        this.logEventSimple(arg0, arg1, arg2);
        reply.writeNoException();
        break;
      }
      case 6:
      {
        zzq arg0 = (zzq) zzbo.zza(data,zzq.CREATOR);
        zzbo.zzc(data);
        this.beginSession(arg0);
        reply.writeNoException();
        break;
      }

      case 20:
      {
        zzq arg0 = (zzq) zzbo.zza(data,zzq.CREATOR);
        zzbo.zzc(data);
        this.disableAnalytics(arg0);
        reply.writeNoException();
        break;
      }


      case 19:
      {
        // The Bundle comes first here, followed by the zzq.
        Bundle arg0 = (Bundle) zzbo.zza(data,Bundle.CREATOR);
        zzq arg1 = (zzq) zzbo.zza(data,zzq.CREATOR);
        zzbo.zzc(data);
        this.setConsentDefaults(arg0, arg1);
        reply.writeNoException();
        break;
      }

      case 10:
      {
        // The long must be read before the strings; swapping these reads would shift every field
        // after it.
        long arg0 = data.readLong();
        String arg1 = data.readString();
        String arg2 = data.readString();
        String arg3 = data.readString();
        zzbo.zzc(data);
        this.setDefaultEventParameters(arg0, arg1, arg2, arg3);
        reply.writeNoException();
        break;
      }

      case 11:
      {
        zzq arg0 = (zzq) zzbo.zza(data,zzq.CREATOR);
        zzbo.zzc(data);
        // The result is obtained before writeNoException, so if getAppInstanceId throws, the reply
        // stays empty rather than half written.
        String arg1 = this.getAppInstanceId(arg0);
        reply.writeNoException();
        reply.writeString(arg1);
        break;
      }
      case 12:
      {
        zzac arg0 = (zzac) zzbo.zza(data,zzac.CREATOR);
        zzq arg1 = (zzq) zzbo.zza(data,zzq.CREATOR);
        zzbo.zzc(data);
        this.setConditionalUserProperty(arg0, arg1);
        reply.writeNoException();
        break;
      }

      case 13:
      {
        zzac arg0 = (zzac) zzbo.zza(data,zzac.CREATOR);
        zzbo.zzc(data);
        this.clearConditionalUserProperty(arg0);
        reply.writeNoException();
        break;
      }

      case 14:
      {
        String arg0 = data.readString();
        String arg1 = data.readString();
        // The boolean sits between the two strings and the zzq, so its position in the parcel
        // matters.
        boolean arg2 = zzbo.zzg(data);
        zzq arg3 = (zzq) zzbo.zza(data,zzq.CREATOR);
        zzbo.zzc(data);
        List result = this.getUserPropertiesForApp(arg0, arg1, arg2, arg3);
        reply.writeNoException();
        // writeTypedList writes the element count and then each element, or -1 when the list is
        // null.
        reply.writeTypedList(result);
        break;
      }

      case 15:
      {
        String arg0 = data.readString();
        String arg1 = data.readString();
        String arg2 = data.readString();
        boolean arg3 = zzbo.zzg(data);
        zzbo.zzc(data);
        // Unlike code 14, this query takes three strings and no zzq.
        List result = this.getUserProperties(arg0, arg1, arg2, arg3);
        reply.writeNoException();
        reply.writeTypedList(result);
        break;
      }

      case 16:
      {
        String arg0 = data.readString();
        String arg1 = data.readString();
        zzq arg2 = (zzq) zzbo.zza(data,zzq.CREATOR);
        zzbo.zzc(data);
        List result = this.getConditionalUserProperties(arg0, arg1, arg2);
        reply.writeNoException();
        reply.writeTypedList(result);
        break;
      }
      case 17:
      {
        String arg0 = data.readString();
        String arg1 = data.readString();
        String arg2 = data.readString();
        zzbo.zzc(data);
        List result = this.getSessionId(arg0, arg1, arg2);
        reply.writeNoException();
        reply.writeTypedList(result);
        break;
      }


      case 18:
      {
        zzq arg0 = (zzq) zzbo.zza(data,zzq.CREATOR);
        zzbo.zzc(data);
        this.initialize(arg0);
        reply.writeNoException();
        break;
      }

      case 7:
      {
        zzq arg0 = (zzq) zzbo.zza(data,zzq.CREATOR);
        boolean arg1 = zzbo.zzg(data);
        zzbo.zzc(data);
        List result = this.fetchEvents(arg0, arg1);
        reply.writeNoException();
        reply.writeTypedList(result);
        break;
      }

      case 9:
      {
        zzaw arg0 = (zzaw) zzbo.zza(data,zzaw.CREATOR);
        String arg1 = data.readString();
        zzbo.zzc(data);
        byte[] result = this.getEventBytes(arg0, arg1);
        reply.writeNoException();
        // writeByteArray also accepts a null result and writes a length of -1 for it.
        reply.writeByteArray(result);
        break;
      }

      // Codes with no case here, among them 3 and 8, return false and leave reply untouched, so
      // the transaction counts as unhandled.
      default:
        {
          return false;
        }
    }

    // Every handled case breaks to this point after writing its reply.
    return true;
  }
}
