package com.android.streamingengine.StreamManager;

/**
 * One clarity level: id, display name, size, frame rate, bitrate cap in kbps, and an optional
 * size for client-side (P2P) rendering. A P2P size of 0 means the entry has none.
 */
public class ClarityInfo {
    public int clarityId;
    public String name;
    public int width;
    public int height;
    public int fps;
    public int kbps;
    public int widthP2P;
    public int heightP2P;

    /**
     * Parses "id,name,width,height,fps,kbps[,widthP2P,heightP2P]", for example
     * "1,,720,1280,30,4000,720,1706". The lists hold portrait sizes; landscape swaps width and
     * height, and the P2P pair likewise. A malformed spec throws.
     */
    public ClarityInfo(String spec, boolean landscape) {
        String[] parts = spec.split(",");
        clarityId = Integer.parseInt(parts[0].trim());
        name = parts[1];
        width = Integer.parseInt(parts[2].trim());
        height = Integer.parseInt(parts[3].trim());
        fps = Integer.parseInt(parts[4].trim());
        kbps = Integer.parseInt(parts[5].trim());
        if (parts.length >= 8) {
            widthP2P = Integer.parseInt(parts[6].trim());
            heightP2P = Integer.parseInt(parts[7].trim());
        }
        if (landscape) {
            int t = width;
            width = height;
            height = t;
            t = widthP2P;
            widthP2P = heightP2P;
            heightP2P = t;
        }
    }

    public ClarityInfo(int clarityId, String name, int width, int height, int fps, int kbps) {
        this.clarityId = clarityId;
        this.name = name;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.kbps = kbps;
    }

    public ClarityInfo(ClarityInfo other) {
        clarityId = other.clarityId;
        name = other.name;
        width = other.width;
        height = other.height;
        fps = other.fps;
        kbps = other.kbps;
        widthP2P = other.widthP2P;
        heightP2P = other.heightP2P;
    }

    public int getKbps() {
        return kbps;
    }

    public int getFps() {
        return fps;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "ClarityInfo{" +
                "id=" + clarityId +
                ", name='" + name + '\'' +
                ", " + width + "x" + height +
                ", fps=" + fps +
                ", kbps=" + kbps +
                ", p2p=" + widthP2P + "x" + heightP2P +
                '}';
    }
}
