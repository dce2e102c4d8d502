/*
 * Hand-written Binder interface for two one-way download callbacks. Stub decodes incoming
 * transactions and calls the receiving object's implementation. Proxy packs the arguments on the
 * calling side and sends them without waiting. The argument order written by Proxy must exactly
 * match the order Stub reads.
 */
package elmero.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDownloadListener extends IInterface {
	public abstract class Stub extends Binder implements IDownloadListener {
		private static final String DESCRIPTOR = "elmero.download.IDownloadListener";
		/**
		 * Transaction codes index the two methods; the stub and the proxy must use the same
		 * numbers.
		 */
		static final int TRANSACTION_onDownloadAction = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_onDownloadEvent = (IBinder.FIRST_CALL_TRANSACTION + 1);

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IDownloadListener interface,
		 * generating a proxy if needed.
		 */
		public static IDownloadListener asInterface(IBinder obj) {
			// A same-process binder gives back the local Stub, so calls skip parceling. Any other
			// binder is wrapped in a Proxy.
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IDownloadListener))) {
				return ((IDownloadListener) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				// Answers the framework's descriptor query by writing DESCRIPTOR into the reply.
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_onDownloadAction: {
					// Checks the interface token written by the proxy; a mismatched caller makes
					// this throw before any argument is read.
					data.enforceInterface(DESCRIPTOR);
					// Reads three strings, two longs, an int, a long, three ints and a float, the
					// same order Proxy.onDownloadAction writes.
					String _arg0 = data.readString();
					String _arg1 = data.readString();
					String _arg2 = data.readString();
					long _arg3 = data.readLong();
					long _arg4 = data.readLong();
					int _arg5 = data.readInt();
					long _arg6 = data.readLong();

					int _arg7 = data.readInt();
					int _arg8 = data.readInt();
					int _arg9 = data.readInt();
					float _arg10 = data.readFloat();

					// Nothing is written to reply, because the proxy sends one-way calls with a
					// null reply parcel.
					onDownloadAction(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8, _arg9, _arg10);
					return true;
				}
				case TRANSACTION_onDownloadEvent: {
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					String _arg1 = data.readString();
					onDownloadEvent(_arg0, _arg1);
					return true;
				}
			}
			// Unknown codes go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IDownloadListener {

			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			/**
			 * 下载状态
			 * 
			 * @param url
			 *            URL
			 * @param spKey
			 *            URL经过hash后的值
			 * @param filename
			 *            文件名
			 * @param total
			 *            总大小
			 * @param current
			 *            当前下载的大小
			 * @param state
			 *            下载状态
			 * @param speed
			 *            下载速度KB
			 */
			public void onDownloadAction( String url, String spKey, String filename, long total, long current
					, int state, long downloadElapsedTime, int resType, int resSubtype, int type, float speed)
					throws RemoteException {
				// The parcel comes from the pool, and the finally block returns it even if
				// transact throws.
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(url);
					_data.writeString(spKey);
					_data.writeString(filename);
					_data.writeLong(total);
					_data.writeLong(current);
					_data.writeInt(state);
					_data.writeLong(downloadElapsedTime);
					
					_data.writeInt(resType);
					_data.writeInt(resSubtype);
					_data.writeInt(type);
					
					_data.writeFloat(speed);
					
					// FLAG_ONEWAY makes the caller return immediately without waiting for the
					// receiver. Remote exceptions from the receiver's method are therefore not
					// passed back.
					mRemote.transact(Stub.TRANSACTION_onDownloadAction, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			/**
			 * 下载控制事件
			 * 
			 * @param cmd
			 *            下载指令
			 * @param downloadParam
			 *            下载参数
			 */
			public void onDownloadEvent(String cmd, String downloadParam) throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(cmd);
					_data.writeString(downloadParam);
					// Also one-way, so the caller does not wait for the event to be handled and
					// gets no reply.
					mRemote.transact(Stub.TRANSACTION_onDownloadEvent, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
		}
	}

	/**
	 * 下载状态
	 * 
	 * @param url
	 *            URL
	 * @param spKey
	 *            URL经过hash后的值
	 * @param filename
	 *            文件名
	 * @param total
	 *            总大小
	 * @param current
	 *            当前下载的大小
	 * @param state
	 *            下载状态
	 * @param speed
	 *            下载速度
	 */
	public void onDownloadAction( String url, String spKey, String filename, long total, long current
			, int state, long downloadElapsedTime, int resType, int resSubtype, int type, float speed) throws RemoteException;

	/**
	 * 下载控制事件
	 * 
	 * @param cmd
	 *            下载指令
	 * @param downloadParam
	 *            下载参数
	 */
	public void onDownloadEvent(String cmd, String downloadParam) throws RemoteException;
}
