/*
 * Flattens a licence status from the signing API into display strings and two flags, and passes
 * them between Android components as a Parcelable. initLicenceStatusDTO reads the status, formats
 * each date, builds an activations ratio and localized maintenance and licence-type texts, then
 * calls the primary constructor. writeToParcel and the Parcel constructor must keep the same
 * order: nine strings, then two flags as bytes.
 */
package de.melrobex.mobile.signosign.licencing

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

import de.melrobex.mobile.signosign.R
import de.melrobex.mobile.signosign.util.CommonUtils
import de.melrobex.signoapi.api.STLicenceStatus

/**
 * Text fields are nullable because the Parcel constructor passes readString results straight
 * through; direct construction defaults them to empty strings.
 */
class LicenceStatusDTO(var companyName: String? = "",
                            var customerNumber: String? = "",
                            var reseller: String? = "",
                            var purchasedOnDateInfo: String? = "",
                            var offlineDateInfo: String? = "",
                            var timeStampDateInfo: String? = "",
                            var activationsInfo: String? = "",
                            var maintenanceContractInfo: String? = "",
                            var licenceTypeInfo: String? = "",
                            var isLicenceStatusOK: Boolean = false,
                            var isProductIdValid: Boolean = false
) : Parcelable {

    /**
     * Reads in exactly the order writeToParcel writes, and any byte other than 0 becomes true.
     */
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
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte()
    )

    /**
     * Each boolean is stored as one byte, 1 or 0, after the nine strings; adding or moving a field
     * means changing the Parcel constructor the same way.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(companyName)
        parcel.writeString(customerNumber)
        parcel.writeString(reseller)
        parcel.writeString(purchasedOnDateInfo)
        parcel.writeString(offlineDateInfo)
        parcel.writeString(timeStampDateInfo)
        parcel.writeString(activationsInfo)
        parcel.writeString(maintenanceContractInfo)
        parcel.writeString(licenceTypeInfo)
        parcel.writeByte(if (isLicenceStatusOK) 1 else 0)
        parcel.writeByte(if (isProductIdValid) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LicenceStatusDTO> {
        override fun createFromParcel(parcel: Parcel): LicenceStatusDTO {
            return LicenceStatusDTO(parcel)
        }

        override fun newArray(size: Int): Array<LicenceStatusDTO?> {
            return arrayOfNulls(size)
        }

        /**
         * Expects a status whose licenceResult is set, since the !! on it throws otherwise; other
         * missing values become empty strings.
         */
        fun initLicenceStatusDTO(licenceStatus: STLicenceStatus?, context: Context): LicenceStatusDTO {
            val companyName = licenceStatus?.customerName ?: ""
            val customerNumber = licenceStatus?.customerNumber ?: ""
            val reseller = licenceStatus?.resellerName ?: ""

            var dateString = ""
            licenceStatus?.purchasedOnDate?.let {
                val jdkLocalDate = CommonUtils.convertDateToLocalDate(it)
                dateString = CommonUtils.convertDateToString(jdkLocalDate)
            }
            val purchasedOnDate = dateString

            // dateString is reset before each date so that a missing date shows as empty instead
            // of repeating the previous field's text.
            dateString= ""
            licenceStatus?.offlineDate?.let {
                val jdkLocalDate = CommonUtils.convertDateToLocalDate(it)
                dateString = CommonUtils.convertDateToString(jdkLocalDate)
            }
            val offlineDate = dateString

            dateString = ""
            licenceStatus?.timeStampDate?.let {
                val jdkLocalDate = CommonUtils.convertDateToLocalDate(it)
                dateString = CommonUtils.convertDateToString(jdkLocalDate)
            }
            val timeStampDate = dateString

            // Joins current and maximum activations, so 3 and 5 give "3 / 5".
            val activations =  "${licenceStatus?.activations} / ${licenceStatus?.maxActivations}"

            val maintenanceContract = setMaintenanceContractInfo(licenceStatus, context)

            val licenceType = setLicenceTypeInfo(licenceStatus, context)

            val isLicenceStatusOK = licenceStatus?.licenceResult!!.isSuccessful

            // True only when the status reports the same product id that LicenceStatus applies.
            val isProductIdValid = licenceStatus?.productId == "SSAND"

            return LicenceStatusDTO(
                companyName,
                customerNumber,
                reseller,
                purchasedOnDate,
                offlineDate,
                timeStampDate,
                activations,
                maintenanceContract,
                licenceType,
                isLicenceStatusOK,
                isProductIdValid)
        }

        /**
         * Returns a localized text, or the formatted maintenance date for LIMITED; a null status
         * or any other type returns an empty string.
         */
        private fun setMaintenanceContractInfo(licenceStatus: STLicenceStatus?, context: Context) : String {
            var result = ""

            when (licenceStatus?.amsType) {
                STLicenceStatus.AmsType.UNAVAILABLE -> {
                    result = context.getString(R.string.ams_unavailable)
                }
                STLicenceStatus.AmsType.LIMITED -> {
                    // A LIMITED type requires amsDate to be set, because !! throws on null.
                    val jdkLocalDate = CommonUtils.convertDateToLocalDate(licenceStatus?.amsDate!!)
                    result = CommonUtils.convertDateToString(jdkLocalDate)
                }
                STLicenceStatus.AmsType.AVAILABLE -> {
                    result = context.getString(R.string.ams_available)
                }
                else -> {}
            }

            return result
        }

        private fun setLicenceTypeInfo(licenceStatus: STLicenceStatus?, context: Context) : String {
            var result = ""

            when (licenceStatus?.licenceType) {
                STLicenceStatus.LicenceType.DEMO_LICENCE -> {
                    result = context.getString(R.string.demo_licence)
                }
                STLicenceStatus.LicenceType.LIMITED_LICENCE -> {
                    // For a LIMITED licence, licenceDate must be non-null, and the formatted date
                    // fills the limited_licence string's format argument.
                    val jdkLocalDate = CommonUtils.convertDateToLocalDate(licenceStatus?.licenceDate!!)
                    result = context.getString(R.string.limited_licence,
                        CommonUtils.convertDateToString(jdkLocalDate))
                }
                STLicenceStatus.LicenceType.UNLIMITED_LICENCE -> {
                    result = context.getString(R.string.unlimited_licence)
                }
                else -> {}
            }

            return result
        }
    }
}
