/*
 * Declares Java entry points into native code and loads the two native libraries they live in. The
 * static initializer runs once, before any of these methods can be called. It loads "ffmpeg" first
 * and then "swapheap". If either library cannot be found, the load fails and the class cannot be
 * used.
 */
package com.branetor;

public final class SwapHeap
{

    static {
      // The loading order is fixed: ffmpeg is loaded before swapheap.
      System.loadLibrary("ffmpeg");
      System.loadLibrary("swapheap");
    }

    /**
     * Every method below has no Java body, so its name, parameter types and return type must match
     * the native implementation exactly, or the call fails at runtime.
     */
    public static native int SwapToHeap(byte[] data);
    public static native byte[] SwapFromHeap(int id, int swapheap_id);
    public static native byte[] CopyFromHeap(int id, int swapheap_id);
    public static native boolean FreeFromHeap(int id);
    
    public static native int AvailableMemory();
    
    public static native int MakeCopy();
    
    public static native int StartRecording(String OutFileName, boolean mPreview_Orientation_Portrait, int vcWidth, int vcHeight);
    
    public static native boolean FreeBuffer();    
    public static native int AllocateBuffer(int width, int height, int offset, int order, int type);
    public static native int GetImageCount();
    public static native int InsertToBuffer(byte array[], int id);
    public static native byte[] GetFromBuffer(int x, int y, int quality, int id);
    public static native int[] GetFromBufferJPG(int decodeFactor, boolean portrait, boolean mirror);
    public static native int[] GetFromBufferToShowInSlow(int previewWidth, int previewHeight, int thumbnailwidth, boolean portrait, boolean mirror);

    public static native byte[] GetFromBufferReservedJPG(int index, int decodeFactor, int x, int y);
    public static native int isPortraitReserved(int index);
    public static native boolean FreeBufferReserved();    
    public static native int GetReservedImageCount();    
    public static native int isReservedPortrait(int index);
    public static native int[] GetFromBufferReservedForGIFSlow(int index, int decodeFactor, int previewWidth);
    public static native int[] GetFromBufferReservedForGIFFast(int index, int decodeFactor, int previewWidth);
    public static native int isPortrait(int index);
    public static native int IsSaving();
}
