/*
 * Defines a binder contract for a download service, together with the two halves that carry its
 * calls between processes. A client gets an IDownloadService from asInterface. If the binder lives
 * in the same process, the local object is used directly. Otherwise a Proxy writes the call's
 * arguments into a Parcel, tags it with the interface descriptor and a transaction code, and sends
 * it with transact. On the service side, Stub.onTransact checks the descriptor, reads the
 * arguments back, calls the abstract method a subclass implements, and writes an exception marker
 * followed by any result. For every code, the Proxy write order and the Stub read order must stay
 * identical, because parcels carry no field names.
 */
package elmero.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Every method declares RemoteException so that callers reached through a Proxy can see binder
 * failures; an implementation returned locally by asInterface is called directly with no
 * parceling.
 */
public interface IDownloadService extends IInterface{
	  /**
	   * Base class a service extends to receive calls: it is a Binder whose onTransact turns each
	   * transaction code into a call on its own abstract methods.
	   */
	  public static abstract class Stub extends Binder implements IDownloadService{
		    /**
		     * The literal descriptor strings written with writeInterfaceToken and checked with
		     * enforceInterface throughout this file must equal this value on both sides;
		     * enforceInterface rejects a parcel whose token differs.
		     */
		    private static final String DESCRIPTOR = "elmero.download.IDownloadService";
		    /**
		     * Transaction codes are the wire identifiers shared by Proxy and onTransact, so each
		     * number must stay fixed in the builds on both sides of the call; renumbering one side
		     * alone routes a call to the wrong method.
		     */
		    static final int TRANSACTION_init = 1;
		    static final int TRANSACTION_getCount = 2;
		    static final int TRANSACTION_startDownload = 3;
		    static final int TRANSACTION_startDownloadExt = 4;
		    static final int TRANSACTION_startDownloadExtV2 = 5;
		    static final int TRANSACTION_startBatchDownload = 6;
		    static final int TRANSACTION_cancelDownload = 7;
		    static final int TRANSACTION_cancelBatchDownload = 8;
		    static final int TRANSACTION_cancelAllDownload = 9;
		    static final int TRANSACTION_pauseDownload = 10;
		    static final int TRANSACTION_pauseBatchDownload = 11;
		    static final int TRANSACTION_pauseAllDownload = 12;
		    static final int TRANSACTION_deleteDownloadFile = 13;
		    static final int TRANSACTION_showToastMessage = 14;
		    static final int TRANSACTION_addListener = 15;
		    static final int TRANSACTION_removeListener = 16;
		    static final int TRANSACTION_exit = 17;
		    static final int TRANSACTION_setDownloadMaxCount = 18;

		    public Stub()
		    {
		      // Registers this object under the descriptor, so that queryLocalInterface in
		      // asInterface returns it to callers in the same process.
		      attachInterface(this, "elmero.download.IDownloadService");
		    }

		    /**
		     * Returns null for a null binder, the object itself when the binder belongs to a Stub
		     * in this process, and otherwise a new Proxy wrapping the binder. For example, a
		     * binder received from another process's service gets a Proxy, so each later call
		     * costs a transact round trip.
		     */
		    public static IDownloadService asInterface(IBinder binder)
		    {
		    	IDownloadService ret;
		    	if (binder == null) {
		    		ret = null;
		      } else {
		        IInterface iin = binder.queryLocalInterface("elmero.download.IDownloadService");
		        // The instanceof check means that a local interface registered under this
		        // descriptor but not implementing this type is wrapped in a Proxy instead of being
		        // cast.
		        if ((iin != null) && ((iin instanceof IDownloadService))) {
		        	ret = (IDownloadService)iin;
		        } else {
		        	ret = new Proxy(binder);
		        }
		      }
		      return ret;
		    }

		    public IBinder asBinder()
		    {
		      // Stub is its own binder, so passing it to another process hands over this object.
		      return this;
		    }

		    /**
		     * Runs on the service side for each incoming transaction. Each handled branch first
		     * checks the interface token, then reads the arguments in the order the matching Proxy
		     * method wrote them, calls the implementation, and writes writeNoException before any
		     * result, so that Proxy.readException finds the marker first. Returning true reports
		     * the code as handled.
		     */
		    public boolean onTransact(int transactionID, Parcel dataParcel, Parcel reply, int flags)
		      throws RemoteException
		    {
		      switch (transactionID)
		      {
		      // This code is answered with the descriptor string and no token check, which lets a
		      // caller ask which interface the binder implements.
		      case 1598968902:
		        reply.writeString("elmero.download.IDownloadService");
		        return true;
		      case TRANSACTION_init:
		        dataParcel.enforceInterface("elmero.download.IDownloadService");
		        init();
		        reply.writeNoException();
		        return true;
		      case TRANSACTION_getCount:
		        dataParcel.enforceInterface("elmero.download.IDownloadService");
		        int i = getCount();
		        reply.writeNoException();
		        reply.writeInt(i);
		        return true;
		      case TRANSACTION_startDownload:
		        dataParcel.enforceInterface("elmero.download.IDownloadService");
		        String download_url = dataParcel.readString();
		        String savedUri = dataParcel.readString();
		        long size = dataParcel.readLong();
		        // Booleans travel as ints: Proxy writes 1 or 0, and any non-zero value reads as
		        // true.
		        boolean b = dataParcel.readInt() != 0;
		        String extra_url1 = dataParcel.readString();
		        int restype = dataParcel.readInt();
		        int ressubtype = dataParcel.readInt();
		        // createByteArray returns a new array, or null when Proxy wrote a null array; the
		        // implementation may change its contents before the reply sends it back.
		        byte[] extend = dataParcel.createByteArray();
		        byte tasktype = dataParcel.readByte();
		        String ret = startDownload(download_url, savedUri, size, b, extra_url1, restype, ressubtype, extend,tasktype);
		        reply.writeNoException();
		        reply.writeString(ret);
		        // Written after the result string because Proxy reads the string first and then
		        // copies these bytes into the caller's own array.
		        reply.writeByteArray(extend);
		        return true;
		      case TRANSACTION_startDownloadExt:
		        dataParcel.enforceInterface("elmero.download.IDownloadService");
		        DownloadParams orderInfo;
		        // A leading int flags presence: 0 means the caller passed null and no
		        // DownloadParams fields follow; any other value means CREATOR reads the fields
		        // that Proxy wrote with writeToParcel.
		        if (dataParcel.readInt() != 0)
		        	orderInfo = (DownloadParams)DownloadParams.CREATOR.createFromParcel(dataParcel);
		        else {
		        	orderInfo = null;
		        }
		        String s = startDownloadExt(orderInfo);
		        reply.writeNoException();
		        reply.writeString(s);
		        return true;
		      case TRANSACTION_startDownloadExtV2:
		        dataParcel.enforceInterface("elmero.download.IDownloadService");
		        DownloadParams task;
		        if (dataParcel.readInt() != 0)
		        	task = (DownloadParams)DownloadParams.CREATOR.createFromParcel(dataParcel);
		        else {
		        	task = null;
		        }
		        // The show flag follows the DownloadParams fields, so it can only be read after
		        // CREATOR has consumed them.
		        boolean show = dataParcel.readInt()!=0;
		        String str = startDownloadExtV2(task,show);
		        reply.writeNoException();
		        reply.writeString(str);
		        return true;
		      case TRANSACTION_startBatchDownload:
		        dataParcel.enforceInterface("elmero.download.IDownloadService");
		        // createTypedArrayList rebuilds the list element by element with
		        // DownloadParams.CREATOR, matching writeTypedList in Proxy; a null list sent by
		        // Proxy comes back as null.
		        List<DownloadParams> task_list = dataParcel.createTypedArrayList(DownloadParams.CREATOR);
		        startBatchDownload(task_list);
		        reply.writeNoException();
		        return true;
		      case TRANSACTION_cancelDownload:
		        dataParcel.enforceInterface("elmero.download.IDownloadService");
		        // The order here is saved location, then download url, then extra url, unlike
		        // startDownload, which sends the url first.
		        String savedUri2 = dataParcel.readString();
		        String download_url2 = dataParcel.readString();
		        String extra_url3 = dataParcel.readString();
		        cancelDownload(savedUri2,download_url2,extra_url3);
		        reply.writeNoException();
		        return true;
		      case TRANSACTION_cancelBatchDownload:
		        dataParcel.enforceInterface("elmero.download.IDownloadService");
		        List<DownloadParams> task_list0 = dataParcel.createTypedArrayList(DownloadParams.CREATOR);
		        cancelBatchDownload(task_list0);
		        reply.writeNoException();
		        return true;
		      case TRANSACTION_cancelAllDownload:
		        dataParcel.enforceInterface("elmero.download.IDownloadService");
		        // Java evaluates arguments left to right, so the first readInt is the download
		        // type and the second is the delete flag, matching Proxy's write order.
		        cancelAllDownload(dataParcel.readInt(),dataParcel.readInt() != 0);
		        reply.writeNoException();
		        return true;
		      case TRANSACTION_pauseDownload:
		        dataParcel.enforceInterface("elmero.download.IDownloadService");
		        String savedUri0 = dataParcel.readString();
		        String download_url0 = dataParcel.readString();
		        String extra_url0 = dataParcel.readString();
		        pauseDownload(savedUri0, download_url0,extra_url0);
		        reply.writeNoException();
		        return true;
		      case TRANSACTION_pauseBatchDownload:
		        dataParcel.enforceInterface("elmero.download.IDownloadService");
		        List<DownloadParams> task_list1 = dataParcel.createTypedArrayList(DownloadParams.CREATOR);
		        pauseBatchDownload(task_list1);
		        reply.writeNoException();
		        return true;
		      case TRANSACTION_pauseAllDownload:
		    	dataParcel.enforceInterface("elmero.download.IDownloadService");
		        pauseAllDownload( dataParcel.readInt());
		        reply.writeNoException();
		        return true;
		      case TRANSACTION_deleteDownloadFile:
		        dataParcel.enforceInterface("elmero.download.IDownloadService");
		        String savedUri1 = dataParcel.readString();
		        String download_url1 = dataParcel.readString();
		        String extra_url2 = dataParcel.readString();
		        // The delete flag is read last, after the three strings.
		        boolean del = dataParcel.readInt()!=0;
		        deleteDownloadFile(savedUri1, download_url1,extra_url2,del);
		        reply.writeNoException();
		        return true;
		      case TRANSACTION_showToastMessage:
		        dataParcel.enforceInterface("elmero.download.IDownloadService");
		        int type = dataParcel.readInt();
		        String message = dataParcel.readString();
		        showToastMessage(type,message);
		        reply.writeNoException();
		        return true;
		      case TRANSACTION_addListener:
			    dataParcel.enforceInterface("elmero.download.IDownloadService");
			    // The strong binder is turned back into a listener: a same-process listener comes
			    // back as its own object, a remote one as an IDownloadListener proxy, and a null
			    // binder as null.
			    IDownloadListener listener = IDownloadListener.Stub.asInterface(dataParcel.readStrongBinder());
			    addListener(listener);
			    reply.writeNoException();
			    return true;
		      case TRANSACTION_removeListener:
			    dataParcel.enforceInterface("elmero.download.IDownloadService");
			    // Uses the same conversion as addListener, so the implementation receives whatever
			    // IDownloadListener.Stub.asInterface yields for the binder.
			    IDownloadListener removelistener = IDownloadListener.Stub.asInterface(dataParcel.readStrongBinder());
			    removeListener(removelistener);
			    reply.writeNoException();
			    return true;
		      case TRANSACTION_exit:
			    dataParcel.enforceInterface("elmero.download.IDownloadService");
			    int mainPID_1 = dataParcel.readInt();
			    exit(mainPID_1);
			    reply.writeNoException();
			    return true;
		      case TRANSACTION_setDownloadMaxCount:
			    dataParcel.enforceInterface("elmero.download.IDownloadService");
			    // The value reaches the implementation exactly as sent, with no range check here.
			    int downloadmaxcount = dataParcel.readInt();
			    setDownloadMaxCount(downloadmaxcount);
			    reply.writeNoException();
			    return true;
		      }
		      // Codes not handled above go to Binder's default handling.
		      return super.onTransact(transactionID, dataParcel, reply, flags);
		    }

		    /**
		     * Client side of the contract for a service in another process. Each method obtains a
		     * request parcel and a reply parcel, writes the interface token and the arguments, and
		     * blocks in transact with flags 0 until the service replies. It then rethrows any
		     * exception the service reported, reads the results, and recycles both parcels in
		     * finally, even when transact or readException throws.
		     */
		    private static class Proxy
		      implements IDownloadService
		    {
		      /**
		       * Binder of the remote Stub; every call goes through it, and asBinder returns it so
		       * the proxy itself can be passed on.
		       */
		      private IBinder mRemoteIBinder;

		      Proxy(IBinder remoteIBinder)
		      {
		        mRemoteIBinder = remoteIBinder;
		      }

		      public IBinder asBinder() {
		        return mRemoteIBinder;
		      }

		      public String getInterfaceDescriptor() {
		        return "elmero.download.IDownloadService";
		      }

			  @Override
			  public void init() throws RemoteException {
			      Parcel dataParcel = Parcel.obtain();
			      Parcel replyParcel = Parcel.obtain();
			      try {
			    	dataParcel.writeInterfaceToken("elmero.download.IDownloadService");
			        mRemoteIBinder.transact(TRANSACTION_init, dataParcel, replyParcel, 0);
			        // readException throws on this side if the service reported an exception;
			        // otherwise it consumes the writeNoException marker.
			        replyParcel.readException();
			      } finally {
			    	  replyParcel.recycle();
			    	  dataParcel.recycle();
			      }
			  }
			  @Override
		      public int getCount() throws RemoteException
		      {
		        Parcel dataParcel = Parcel.obtain();
		        Parcel replyParcel = Parcel.obtain();
		        int ret = 0;
		        try
		        {
		          dataParcel.writeInterfaceToken("elmero.download.IDownloadService");
		          mRemoteIBinder.transact(TRANSACTION_getCount, dataParcel, replyParcel, 0);
		          replyParcel.readException();
		          // Read after readException because the service writes the count after the
		          // marker.
		          ret = replyParcel.readInt();
		        }
		        finally
		        {
		        	replyParcel.recycle();
		          dataParcel.recycle();
		        }
		        return ret;
		      }	
			  @Override
		      public String startDownload(String download_url,String savedUri,long size,boolean dynamic,String extra_url1,int restype,int ressubtype,byte[] extend,byte tasktype) throws RemoteException
		      {
		        Parcel dataParcel = Parcel.obtain();
		        Parcel replyParcel = Parcel.obtain();
		        String ret;
		        try
		        {
		          dataParcel.writeInterfaceToken("elmero.download.IDownloadService");
		          dataParcel.writeString(download_url);
		          dataParcel.writeString(savedUri);
		          dataParcel.writeLong(size);
		          // The boolean is sent as 1 or 0, which Stub turns back into true or false with a
		          // non-zero test.
		          dataParcel.writeInt((dynamic) ? 1 : 0);
		          dataParcel.writeString(extra_url1);
		          dataParcel.writeInt(restype);
		          dataParcel.writeInt(ressubtype);
		          // writeByteArray accepts null, in which case Stub sees a null array.
		          dataParcel.writeByteArray(extend);
		          dataParcel.writeByte(tasktype);
		          mRemoteIBinder.transact(TRANSACTION_startDownload, dataParcel, replyParcel, 0);
		          replyParcel.readException();
		          ret = replyParcel.readString();
		          // The service writes the array back after the string, and readByteArray copies
		          // it into the caller's array in place, so extend holds the service's bytes on
		          // return. The lengths agree because the service returns the same array it
		          // received. When extend is null there is nothing to fill, and the trailing data
		          // is left unread.
		          if (extend != null) {
		            replyParcel.readByteArray(extend);
		          }
		        }
		        finally
		        {
		        	replyParcel.recycle();
		          dataParcel.recycle();
		        }
		        return ret;
		      }
			  @Override
		      public String startDownloadExt(DownloadParams task) throws RemoteException
		      {
		        Parcel dataParcel = Parcel.obtain();
		        Parcel replyParcel = Parcel.obtain();
		        String ret;
		        try
		        {
		          dataParcel.writeInterfaceToken("elmero.download.IDownloadService");
		          // The 1/0 presence flag lets Stub tell a null task apart from one whose fields
		          // follow.
		          if (task != null) {
		            dataParcel.writeInt(1);
		            task.writeToParcel(dataParcel, 0);
		          } else {
		            dataParcel.writeInt(0);
		          }
		          mRemoteIBinder.transact(TRANSACTION_startDownloadExt, dataParcel, replyParcel, 0);
		          replyParcel.readException();
		          ret = replyParcel.readString();
		        }
		        finally {
		        	replyParcel.recycle();
		          dataParcel.recycle();
		        }
		        return ret;
		      }
			  @Override
		      public String startDownloadExtV2(DownloadParams task,boolean show) throws RemoteException
		      {
		        Parcel dataParcel = Parcel.obtain();
		        Parcel replyParcel = Parcel.obtain();
		        String ret;
		        try
		        {
		          dataParcel.writeInterfaceToken("elmero.download.IDownloadService");
		          if (task != null) {
		            dataParcel.writeInt(1);
		            task.writeToParcel(dataParcel, 0);
		          } else {
		            dataParcel.writeInt(0);
		          }
		          // Written after the task fields to match Stub's read order.
		          dataParcel.writeInt(show ? 1: 0);
		          mRemoteIBinder.transact(TRANSACTION_startDownloadExtV2, dataParcel, replyParcel, 0);
		          replyParcel.readException();
		          ret = replyParcel.readString();
		        }
		        finally {
		        	replyParcel.recycle();
		          dataParcel.recycle();
		        }
		        return ret;
		      }
			  @Override
		      public void startBatchDownload(List<DownloadParams> task_list) throws RemoteException
		      {
		        Parcel dataParcel = Parcel.obtain();
		        Parcel replyParcel = Parcel.obtain();
		        try {
		          dataParcel.writeInterfaceToken("elmero.download.IDownloadService");
		          // writeTypedList writes each element through its own writeToParcel; Stub
		          // rebuilds the elements with DownloadParams.CREATOR.
		          dataParcel.writeTypedList(task_list);
		          mRemoteIBinder.transact(TRANSACTION_startBatchDownload, dataParcel, replyParcel, 0);
		          replyParcel.readException();
		        }
		        finally {
		        	replyParcel.recycle();
		          dataParcel.recycle();
		        }
		      }
			  @Override
		      public void cancelDownload(String savedUri,String download_url,String extra_url1) throws RemoteException
		      {
		        Parcel dataParcel = Parcel.obtain();
		        Parcel replyParcel = Parcel.obtain();
		        try {
		          dataParcel.writeInterfaceToken("elmero.download.IDownloadService");
		          // Saved location goes first here, matching the read order in onTransact for this
		          // code.
		          dataParcel.writeString(savedUri);
		          dataParcel.writeString(download_url);
		          dataParcel.writeString(extra_url1);
		          mRemoteIBinder.transact(TRANSACTION_cancelDownload, dataParcel, replyParcel, 0);
		          replyParcel.readException();
		        }
		        finally {
		        	replyParcel.recycle();
		          dataParcel.recycle();
		        }
		      }
			  @Override
		      public void cancelBatchDownload(List<DownloadParams> task_list) throws RemoteException
		      {
		        Parcel dataParcel = Parcel.obtain();
		        Parcel replyParcel = Parcel.obtain();
		        try {
		          dataParcel.writeInterfaceToken("elmero.download.IDownloadService");
		          dataParcel.writeTypedList(task_list);
		          mRemoteIBinder.transact(TRANSACTION_cancelBatchDownload, dataParcel, replyParcel, 0);
		          replyParcel.readException();
		        }
		        finally {
		        	replyParcel.recycle();
		          dataParcel.recycle();
		        }
		      }
			  @Override
		      public void cancelAllDownload(int downloadtype, boolean deletefile) throws RemoteException
		      {
		        Parcel dataParcel = Parcel.obtain();
		        Parcel replyParcel = Parcel.obtain();
		        try {
		          dataParcel.writeInterfaceToken("elmero.download.IDownloadService");
		          dataParcel.writeInt(downloadtype);
		          // The delete flag is sent as an int after the download type.
		          dataParcel.writeInt(deletefile? 1 : 0);
		          mRemoteIBinder.transact(TRANSACTION_cancelAllDownload, dataParcel, replyParcel, 0);
		          replyParcel.readException();
		        }
		        finally {
		        	replyParcel.recycle();
		          dataParcel.recycle();
		        }
		      }
			  @Override
		      public void pauseDownload(String savedUri,String download_url,String extra_url1) throws RemoteException
		      {
		        Parcel dataParcel = Parcel.obtain();
		        Parcel replyParcel = Parcel.obtain();
		        try
		        {
		          dataParcel.writeInterfaceToken("elmero.download.IDownloadService");
		          // Uses the same three-string order as cancelDownload: saved location, download
		          // url, extra url.
		          dataParcel.writeString(savedUri);
		          dataParcel.writeString(download_url);
		          dataParcel.writeString(extra_url1);
		          mRemoteIBinder.transact(TRANSACTION_pauseDownload, dataParcel, replyParcel, 0);
		          replyParcel.readException();
		        }
		        finally {
		        	replyParcel.recycle();
		          dataParcel.recycle();
		        }
		      }
			  @Override
		      public void pauseBatchDownload(List<DownloadParams> task_list) throws RemoteException
		      {
		        Parcel dataParcel = Parcel.obtain();
		        Parcel replyParcel = Parcel.obtain();
		        try
		        {
		          dataParcel.writeInterfaceToken("elmero.download.IDownloadService");
		          dataParcel.writeTypedList(task_list);
		          mRemoteIBinder.transact(TRANSACTION_pauseBatchDownload, dataParcel, replyParcel, 0);
		          replyParcel.readException();
		        }
		        finally {
		        	replyParcel.recycle();
		          dataParcel.recycle();
		        }
		      }	
			  @Override
		      public void pauseAllDownload(int downtype) throws RemoteException
		      {
		        Parcel dataParcel = Parcel.obtain();
		        Parcel replyParcel = Parcel.obtain();
		        try
		        {
		          dataParcel.writeInterfaceToken("elmero.download.IDownloadService");
		          dataParcel.writeInt(downtype);
		          mRemoteIBinder.transact(TRANSACTION_pauseAllDownload, dataParcel, replyParcel, 0);
		          replyParcel.readException();
		        }
		        finally {
		        	replyParcel.recycle();
		          dataParcel.recycle();
		        }
		      }
			  @Override
		      public void deleteDownloadFile(String savedUri,String download_url,String extra_url1,boolean del) throws RemoteException
		      {
		        Parcel dataParcel = Parcel.obtain();
		        Parcel replyParcel = Parcel.obtain();
		        try {
		          dataParcel.writeInterfaceToken("elmero.download.IDownloadService");
		          dataParcel.writeString(savedUri);
		          dataParcel.writeString(download_url);
		          dataParcel.writeString(extra_url1);
		          // The boolean is appended after the three strings as 1 or 0.
		          dataParcel.writeInt(del? 1 : 0);
		          mRemoteIBinder.transact(TRANSACTION_deleteDownloadFile, dataParcel, replyParcel, 0);
		          replyParcel.readException();
		        }
		        finally {
		        	replyParcel.recycle();
		          dataParcel.recycle();
		        }
		      }
			  @Override
		      public void showToastMessage(int type,String message) throws RemoteException
		      {
		        Parcel dataParcel = Parcel.obtain();
		        Parcel replyParcel = Parcel.obtain();
		        try
		        {
		          dataParcel.writeInterfaceToken("elmero.download.IDownloadService");
		          dataParcel.writeInt(type);
		          // The type int goes before the message string, which is how Stub reads them.
		          dataParcel.writeString(message);
		          mRemoteIBinder.transact(TRANSACTION_showToastMessage, dataParcel, replyParcel, 0);
		          replyParcel.readException();
		        }
		        finally {
		        	replyParcel.recycle();
		          dataParcel.recycle();
		        }
		      }
			  @Override
			  public void addListener(IDownloadListener listener) throws RemoteException {
			    Parcel dataParcel = Parcel.obtain();
			    Parcel replyParcel = Parcel.obtain();
			    try {
			      dataParcel.writeInterfaceToken("elmero.download.IDownloadService");
			      // Sends the listener's binder so the service can call back into this process; a
			      // null listener is sent as a null binder.
			      dataParcel.writeStrongBinder(listener != null ? listener.asBinder() : null);
			      mRemoteIBinder.transact(TRANSACTION_addListener, dataParcel, replyParcel, 0);
			      replyParcel.readException();
			    }
			    finally
			    {
			      replyParcel.recycle();
			      dataParcel.recycle();
			    }
			  }
			  @Override
			  public void removeListener(IDownloadListener listener) throws RemoteException {
			    Parcel dataParcel = Parcel.obtain();
			    Parcel replyParcel = Parcel.obtain();
			    try {
			      dataParcel.writeInterfaceToken("elmero.download.IDownloadService");
			      // Encoded the same way as addListener, including a null binder for a null
			      // listener.
			      dataParcel.writeStrongBinder(listener != null ? listener.asBinder() : null);
			      mRemoteIBinder.transact(TRANSACTION_removeListener, dataParcel, replyParcel, 0);
			      replyParcel.readException();
			    }
			    finally
			    {
			      replyParcel.recycle();
			      dataParcel.recycle();
			    }
			  }
			  @Override
			  public void exit(int mainPID_1) throws RemoteException{
			    Parcel dataParcel = Parcel.obtain();
			    Parcel replayParcel = Parcel.obtain();
			    try {
			      dataParcel.writeInterfaceToken("elmero.download.IDownloadService");
			      // The int is passed as-is to the service's exit implementation.
			      dataParcel.writeInt(mainPID_1);
			      mRemoteIBinder.transact(TRANSACTION_exit,dataParcel,replayParcel,0);
			      replayParcel.readException();
			    }
			    finally{
			      replayParcel.recycle();
			      dataParcel.recycle();
			    }
			  }
			  @Override
			  public void setDownloadMaxCount(int downloadmaxcount) throws RemoteException {
			    Parcel dataParcel = Parcel.obtain();
			    Parcel replayParcel = Parcel.obtain();
			    try{
			      dataParcel.writeInterfaceToken("elmero.download.IDownloadService");
			      // No range check happens on this side; the service receives the value unchanged.
			      dataParcel.writeInt(downloadmaxcount);
			      mRemoteIBinder.transact(TRANSACTION_setDownloadMaxCount,dataParcel, replayParcel, 0);
			      replayParcel.readException();
			    }
			    finally{
			      replayParcel.recycle();
			      dataParcel.recycle();
			    }
			  }
		      
		    }
		  }
		  /**
		   * These are the methods a Stub subclass implements. When the caller is in the same
		   * process, asInterface returns that subclass and they run directly; otherwise they run
		   * on the service side, called from onTransact.
		   */
		  public abstract void init() throws RemoteException;
		  public abstract int getCount() throws RemoteException;
		  /**
		   * Through a Proxy, the contents of extend are sent and then overwritten with the bytes
		   * the service returns, so a caller sees any changes the implementation made to it.
		   */
		  public abstract String startDownload(String download_url,String savedUri,long size,boolean dynamic,String extra_url1,int restype,int ressubtype,byte[] extend,byte tasktype) throws RemoteException;
		  public abstract String startDownloadExt(DownloadParams task) throws RemoteException;
		  /**
		   * Differs from startDownloadExt only by the show flag, which is sent after the task
		   * fields.
		   */
		  public abstract String startDownloadExtV2(DownloadParams task,boolean show) throws RemoteException;
		  public abstract void startBatchDownload(List<DownloadParams> task_list)throws RemoteException;
		  public abstract void cancelDownload(String savedUri,String download_url,String extra_url1)throws RemoteException;
		  public abstract void cancelBatchDownload(List<DownloadParams> task_list) throws RemoteException;
		  /**
		   * The delete flag travels as an int, as the other booleans in this contract do.
		   */
		  public abstract void cancelAllDownload(int downloadtype,boolean deletefile) throws RemoteException;
		  public abstract void pauseDownload(String savedUri,String download_url,String extra_url1) throws RemoteException;
		  public abstract void pauseBatchDownload(List<DownloadParams> task_list) throws RemoteException;
		  public abstract void pauseAllDownload(int downtype) throws RemoteException;
		  public abstract void deleteDownloadFile(String savedUri,String download_url,String extra_url1,boolean del) throws RemoteException;
		  public abstract void showToastMessage(int type,String message) throws RemoteException;
		  /**
		   * The listener's binder crosses processes, so the service can call the listener from its
		   * own process.
		   */
		  public abstract void addListener(IDownloadListener listener) throws RemoteException;
		  public abstract void removeListener(IDownloadListener listener) throws RemoteException;
		  public abstract void exit(int mainPID_1) throws RemoteException;
		  public abstract void setDownloadMaxCount(int downloadmaxcount) throws RemoteException;
		  
}
