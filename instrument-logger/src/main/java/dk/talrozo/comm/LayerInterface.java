/*
 * Wraps another CommInterface and forwards every call listed here to it unchanged. Subclasses can
 * therefore override just the calls they alter, while name, address, port type and the open/close
 * lifecycle stay those of the wrapped interface, which is the only state held and is set in the
 * constructor.
 */
package dk.talrozo.comm;

import dk.talrozo.devices.ManageDeviceDefinitions;

/**
 * Ikke til brug direkte via denne klasse En indirect kommunikationsklasse til at udvide fx. CommInterfaces.
 *
 */
public class LayerInterface extends CommInterface {

    /**
     * Den originale CommInterface, der kommunikationen foregår med.
     */
    protected CommInterface originalCommInterface;

    @Override
    public ManageDeviceDefinitions.PortType getPortType() {
        return originalCommInterface.getPortType();
    }

    @Override
    public String getAddress() {
        return originalCommInterface.getAddress();
    }

    // Et layerInterface vil have samme navn/adresse som den pakkede commInterface.
    protected LayerInterface(CommInterface ci) {
        // ci must not be null, because every forwarding method dereferences it and would throw
        // NullPointerException.
        originalCommInterface = ci;
    }

    @Override
    public String getName() {
        return originalCommInterface.getName();
    }

    @Override
    public String getDeviceName() {
        return originalCommInterface.getDeviceName();
    }

    @Override
    public void open() {
        originalCommInterface.open();
    }

    @Override
    public void close() {
        originalCommInterface.close();
    }

    @Override
    public boolean isData() {
        return originalCommInterface.isData();
    }

    @Override
    public String read(int timeout) {
        return originalCommInterface.read(timeout);

    }

    @Override
    public boolean isOpen() {
        return originalCommInterface.isOpen();
    }

    @Override
    public void setParams(String params) {
        originalCommInterface.setParams(params);
    }

    @Override
    public int getSerialId() {
        return originalCommInterface.getSerialId();
    }

    @Override
    public boolean write(String data) {
        return originalCommInterface.write(data);
    }

    @Override
    public String read() {
        // The no-argument read passes a fixed 300 ms timeout to the wrapped interface.
        return originalCommInterface.read(300);
    }

    @Override
    public byte[] readBin(int maxLength, int timeout) {
        return originalCommInterface.readBin(maxLength, timeout);
    }

    @Override
    public byte[] readSCPIBinary(String cmd) {
        return originalCommInterface.readSCPIBinary(cmd);
    }
}
