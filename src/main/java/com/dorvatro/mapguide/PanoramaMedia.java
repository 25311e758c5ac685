/*
 * Verifies that a stored panorama face is a WebP still image of an accepted size. verify checks
 * the container structure chunk by chunk with a RandomAccessFile, then decode reads the bounds and
 * fully decodes the image. role also runs verify and then pins the file to one size depending on
 * the up flag.
 */
package com.dorvatro.mapguide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.RandomAccessFile;

final class PanoramaMedia {
    static void verify(File file) throws Exception {
        // Twenty bytes is the 12-byte file header plus one 8-byte chunk header.
        PanoramaRefs.require(file.length()>=20&&file.length()<=PanoramaRefs.MEDIA,"E_INTEGRITY");
        // RIFF/WEBP container walk; ANIM/ANMF chunks and the VP8X animation flag are rejected
        try(RandomAccessFile f=new RandomAccessFile(file,"r")){PanoramaRefs.require(f.readInt()==0x52494646,"E_INTEGRITY");PanoramaRefs.require((Integer.reverseBytes(f.readInt())&0xFFFFFFFFL)+8==file.length()&&f.readInt()==0x57454250,"E_INTEGRITY");
            // Each chunk has an 8-byte header and a little-endian size, and its payload is padded
            // to an even length: n=13 skips 14 bytes. The VP8X flags byte is read, bit 1 must be
            // clear, and the pointer is then restored so the skip is measured from the payload
            // start.
            while(f.getFilePointer()<file.length()){PanoramaRefs.require(file.length()-f.getFilePointer()>=8,"E_INTEGRITY");int id=f.readInt();long n=Integer.reverseBytes(f.readInt())&0xFFFFFFFFL;PanoramaRefs.require(id!=0x414E494D&&id!=0x414E4D46&&n<=file.length()-f.getFilePointer(),"E_INTEGRITY");if(id==0x56503858){PanoramaRefs.require(n>=10,"E_INTEGRITY");long p=f.getFilePointer();PanoramaRefs.require((f.readUnsignedByte()&2)==0,"E_INTEGRITY");f.seek(p);}long next=f.getFilePointer()+n+(n&1);PanoramaRefs.require(next<=file.length(),"E_INTEGRITY");f.seek(next);}}
        decode(file);
    }
    private static void decode(File file) throws Exception {
        BitmapFactory.Options b=new BitmapFactory.Options();b.inJustDecodeBounds=true;BitmapFactory.decodeFile(file.getAbsolutePath(),b);
        // Only 1024x1024 or 1600x900 are accepted, and 1600x900 files have a tighter 409600-byte
        // cap than MEDIA.
        boolean square=b.outWidth==1024&&b.outHeight==1024,wide=b.outWidth==1600&&b.outHeight==900;PanoramaRefs.require(square||(wide&&file.length()<=409600),"E_INTEGRITY");
        // inScaled=false stops density scaling, so the decoded size must equal the header bounds.
        // OutOfMemoryError becomes E_INTEGRITY, and the bitmap is always recycled in finally.
        Bitmap bitmap=null;try{b.inJustDecodeBounds=false;b.inScaled=false;bitmap=BitmapFactory.decodeFile(file.getAbsolutePath(),b);PanoramaRefs.require(bitmap!=null&&bitmap.getWidth()==b.outWidth&&bitmap.getHeight()==b.outHeight,"E_INTEGRITY");}catch(OutOfMemoryError e){throw new PanoramaFailure("E_INTEGRITY");}finally{if(bitmap!=null)bitmap.recycle();}
    }
    /**
     * When up is true the face must be 1600x900, otherwise 1024x1024.
     */
    static void role(File file,boolean up) throws Exception {verify(file);BitmapFactory.Options b=new BitmapFactory.Options();b.inJustDecodeBounds=true;BitmapFactory.decodeFile(file.getAbsolutePath(),b);PanoramaRefs.require(b.outWidth==(up?1600:1024)&&b.outHeight==(up?900:1024),"E_INTEGRITY");}
    private PanoramaMedia() {}
}
