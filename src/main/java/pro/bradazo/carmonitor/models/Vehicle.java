/*
 * Describes a vehicle as Gson maps it from JSON: vendor, model and modification ids and names,
 * year, image, fuel data and a nested transmission. The getters and setters access fields directly
 * and never substitute defaults, so any missing JSON key leaves null or zero. getFullName builds a
 * display name from the vendor, automobile and modification names. The nested FuelType and
 * TransmissionType interfaces hold the string values used for fuel and transmission types, and
 * Transmission.isAutomatic compares against one of them.
 */
package pro.bradazo.carmonitor.models;

import com.google.gson.annotations.SerializedName;

public class Vehicle {
    @SerializedName("automobileId")
    private long automobileId;
    @SerializedName("automobileName")
    private String automobileName;

    private String name;

    @SerializedName("modificationId")
    private long modificationId;
    @SerializedName("modificationName")
    private String modificationName;

    @SerializedName("vendorId")
    private long vendorId;
    @SerializedName("vendorName")
    private String vendorName;

    private long year;
    private String image;
    @SerializedName("fuelType")
    private String fuelType;
    @SerializedName("fuelTank")
    private long fuelTank;
    /**
     * Gson maps this field by its own name into the nested Transmission type.
     */
    private Transmission transmission;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public Transmission getTransmission() {
        return transmission;
    }

    public String getFuelType() {
        return fuelType;
    }

    public long getFuelTank() {
        return fuelTank;
    }

    public void setFuelTank(long fuelTank) {
        this.fuelTank = fuelTank;
    }

    public long getAutomobileId() {
        return automobileId;
    }

    public void setAutomobileId(long automobileId) {
        this.automobileId = automobileId;
    }

    public String getAutomobileName() {
        return automobileName;
    }

    public void setAutomobileName(String automobileName) {
        this.automobileName = automobileName;
    }

    public void setFuelType(String fuelType) {
        this.fuelType = fuelType;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public long getModificationId() {
        return modificationId;
    }

    public void setModificationId(long modificationId) {
        this.modificationId = modificationId;
    }

    public void setTransmission(Transmission transmission) {
        this.transmission = transmission;
    }

    public long getVendorId() {
        return vendorId;
    }

    public void setVendorId(long vendorId) {
        this.vendorId = vendorId;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public long getYear() {
        return year;
    }

    public void setYear(long year) {
        this.year = year;
    }

    @Override
    public String toString() {
        return "Vehicle{" +
                "automobileId=" + automobileId +
                ", name='" + name + '\'' +
                ", modificationId=" + modificationId +
                ", vendorId=" + vendorId +
                ", vendorName='" + vendorName + '\'' +
                ", automobileName='" + automobileName + '\'' +
                ", year=" + year +
                ", image='" + image + '\'' +
                ", fuelType='" + fuelType + '\'' +
                ", fuelTank=" + fuelTank +
                ", transmission=" + transmission +
                '}';
    }

    /**
     * Joins with single spaces and adds the modification only when it is non-null, e.g. vendor
     * "A", automobile "B", modification "C" gives "A B C", and a null modification gives "A B".
     */
    public String getFullName() {
        String vendorAuto = vendorName + " " + automobileName;

        if (modificationName != null) {
            vendorAuto += " " + modificationName;
        }

        return vendorAuto;
    }


    /**
     * Plain string constants rather than an enum, so fuelType holds whichever string the JSON sent
     * and may match none of these.
     */
    public interface FuelType {
        String GAS = "GAS";
        String DIESEL = "DIESEL";
        String HYBRID = "HYBRID";
        String UNKNOWN = "UNKNOWN";
    }

    public interface TransmissionType {
        String MECHANICAL = "MECHANICAL";
        String AUTOMATIC = "AUTOMATIC";
        String ROBOTIC = "ROBOTIC";
        String CVT = "CVT";
        String UNKNOWN = "UNKNOWN";
    }

    /**
     * A non-static inner class, so each Transmission instance belongs to an enclosing Vehicle; it
     * exposes getters only, so its fields are filled from JSON.
     */
    public class Transmission {
        private String type;
        private long gears;

        public String getType() {
            return type;
        }

        public long getGears() {
            return gears;
        }

        /**
         * True only for the exact string AUTOMATIC; ROBOTIC, CVT, UNKNOWN and a null type all give
         * false, and calling equals on the constant keeps a null type from throwing.
         */
        public boolean isAutomatic() {
            return TransmissionType.AUTOMATIC.equals(type);
        }
    }
}
