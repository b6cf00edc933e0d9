/*
 * Carries details of an existing certificate as nullable strings, plus its type and a default-bio
 * flag, and implements Parcelable so it can pass between Android components. writeToParcel writes
 * the eleven strings in constructor order, then the flag byte, then the type name. The Parcel
 * constructor reads them back in exactly that order, so any new field must go in the same place in
 * both.
 */
package de.melrobex.mobile.signosign.cert

import android.os.Parcel
import android.os.Parcelable

class CertInfoDTO (
    var issuedTo: String? = "",
    var email: String? = "",
    var company: String? = "",
    var location: String? = "",
    var city: String? = "",
    var countryCode: String? = "",
    var issuedBy: String? = "",
    var serialNumber: String? = "",
    var keyLength: String? = "",
    var validFrom: String? = "",
    var validUntil: String? = ""
) : Parcelable {

    var certTyp : CertificateManager.CertTyp = CertificateManager.CertTyp.SIGN_CERT

    var isDefaultBioCert : Boolean = false

    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    ) {
        // Read after the strings, matching the single byte written after them.
        isDefaultBioCert = parcel.readByte() != 0.toByte()
        // A null type name keeps the default SIGN_CERT, while a name that is not a CertTyp
        // constant makes valueOf throw IllegalArgumentException.
        parcel.readString()?.let { certTyp = CertificateManager.CertTyp.valueOf(it) }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(issuedTo)
        parcel.writeString(email)
        parcel.writeString(company)
        parcel.writeString(location)
        parcel.writeString(city)
        parcel.writeString(countryCode)
        parcel.writeString(issuedBy)
        parcel.writeString(serialNumber)
        parcel.writeString(keyLength)
        parcel.writeString(validFrom)
        parcel.writeString(validUntil)
        // The flag is stored as one byte, 1 for true and 0 for false, and the reader treats any
        // nonzero byte as true.
        parcel.writeByte(if (isDefaultBioCert) 1 else 0)
        parcel.writeString(certTyp.name)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR because Android finds a Parcelable's creator through a static
     * field of that name.
     */
    companion object CREATOR : Parcelable.Creator<CertInfoDTO> {
        override fun createFromParcel(parcel: Parcel): CertInfoDTO {
            return CertInfoDTO(parcel)
        }

        override fun newArray(size: Int): Array<CertInfoDTO?> {
            return arrayOfNulls(size)
        }
    }

}
