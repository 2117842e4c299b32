/*
 * Carries a request result (a what code, a return code, an optional string and an optional payload
 * object) and flattens it into an Android Parcel so it can pass between processes. writeToParcel
 * and CREATOR.createFromParcel must handle the same fields in the same order. Each optional field
 * is preceded by a marker int that tells the reader whether the field follows.
 */
package com.base.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class CMessage implements Parcelable {

	private int m_iWhat;
	private int m_iRet;
	private String m_sStr;
	private Object m_object;
	
	public int getM_iWhat() {
		return m_iWhat;
	}
	public void setM_iWhat(int m_iWhat) {
		this.m_iWhat = m_iWhat;
	}
	public int getM_iRet() {
		return m_iRet;
	}
	public void setM_iRet(int m_iRet) {
		this.m_iRet = m_iRet;
	}
	public String getM_sStr() {
		return m_sStr;
	}
	public void setM_sStr(String m_sStr) {
		this.m_sStr = m_sStr;
	}
	public Object getM_object() {
		return m_object;
	}
	public void setM_object(Object m_object) {
		this.m_object = m_object;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(m_iWhat);
		dest.writeInt(m_iRet);
		
		// Writes marker 1 then the string, or -1 alone; createFromParcel reads a string only after
		// seeing 1, so a null string stays null.
		if(m_sStr != null)
		{
			dest.writeInt(1);
		    dest.writeString(m_sStr);
		} else {
		    dest.writeInt(-1);
		}
		
		
		if (m_object != null) {
		    // The payload must be Parcelable: a failed cast, or any error while writing it,
		    // becomes a RuntimeException; marker 2 is checked on the read side.
		    try {
		        Parcelable pObject = (Parcelable) m_object;
		        dest.writeInt(2);
		        dest.writeParcelable(pObject, flags);
		    } catch (Exception e) {
		        throw new RuntimeException("Can't marshal non-Parcelable objects across processes.");
		    }
		} else {
		    dest.writeInt(-2);
		}
	}
	
	public static final Parcelable.Creator<CMessage> CREATOR = new Creator<CMessage>() {

		@Override
		public CMessage createFromParcel(Parcel source) {

			CMessage cMessage = new CMessage();
			
			cMessage.m_iWhat = source.readInt(); 
			cMessage.m_iRet = source.readInt(); 
			if(source.readInt() == 1)
			{
				cMessage.m_sStr = source.readString(); 
			}
			
			if(source.readInt() == 2)
			{
				cMessage.m_object =  source.readParcelable(getClass().getClassLoader()); 
			}
			
			
			return cMessage;
		}

		@Override
		public CMessage[] newArray(int size) {
			return new CMessage[size];
		}

	};
}
