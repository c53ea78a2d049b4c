/*
 * Receives a file from a MyFaces upload component and hands it to the back end as the current
 * attachment. The comment is not kept in this bean; it is read and written on the AttachmentBacker
 * held by the shared contextBacker, which getContext looks up lazily. upload fills that attachment
 * with size, type, file name, user, time, activity and the input stream, then calls
 * BackEnd.upload. It returns the outcome upload, or uploadError if anything throws.
 */
package zenvizo.server.system.bpm.backer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import javax.faces.context.FacesContext;

import org.apache.myfaces.custom.fileupload.UploadedFile;

public class UploadBacker implements Serializable
{
  UploadedFile upFile;
  String name="";
  String comment;
  /**
   * Being transient, context is null after deserialization, and getContext resolves it again on
   * next use.
   */
  transient ContextBacker context;

  public UploadBacker()
  {
  }

  public UploadedFile getUpFile()
  {
    System.err.println("UPLOAD getUpFile "+upFile);
    return upFile;
  }

  public void setUpFile(UploadedFile val)
  {
    upFile=val;

    try
    {
    System.err.println("UPLOAD setUpFile "+upFile+" name "+upFile.getName()+" size "+upFile.getBytes()+" type "+upFile.getContentType());
    }
    catch (IOException x)
    {
      // A failure to read the bytes for logging is only printed; the file reference is already
      // stored.
      x.printStackTrace();
    }
  }

  public void setComment(String val)
  {
    System.err.println("UPLOAD setComment "+val);
    // getContext fills the field instead of returning it, so it must run before context is used.
    getContext();
    AttachmentBacker ab=context.getAttachment();
    ab.setComment(val);
  }

  public String getComment()
  {
    getContext();
    AttachmentBacker ab=context.getAttachment();
    System.err.println("UPLOAD getComment "+ab.getComment());
    return ab.getComment();
  }

  public String upload() throws IOException
  {
    getContext();
    AttachmentBacker ab=context.getAttachment();
    InputStream in=null;
    try
    {
      ab.setSize(upFile.getSize());
      ab.setType(upFile.getContentType());
      ab.setFile(upFile.getName());
      ab.setUser(context.getUser());
      ab.setModified(System.currentTimeMillis());
      ab.setActivity(context.getActivityBacker());
      in=upFile.getInputStream();
      // The back end reads the stream during the upload call. The stream is closed right after,
      // and again in finally, where a close failure is only printed.
      ab.setInputStream(in);
      BackEnd backEnd=context.getBackEnd();
      backEnd.upload(ab);
      in.close();
      System.err.println("UPLOAD action "+
          upFile+" name "+upFile.getName()+" size "+upFile.getSize()+" type "+upFile.getContentType()+"\n"+new String(upFile.getBytes()));
      return "upload";
    }
    catch (Exception x)
    {
      // Every exception is swallowed here; the caller sees only the uploadError outcome.
      x.printStackTrace();
    }
    finally
    {
      if (in!=null)
      {
        try
        {
          in.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
    return "uploadError";
  }

  void getContext()
  {
    // The lookup happens once per instance, and later calls reuse the cached bean.
    if (context==null)
    {
      FacesContext fContext=FacesContext.getCurrentInstance();
      context=(ContextBacker) fContext.getApplication()
                    .getVariableResolver().
                    resolveVariable(fContext,"contextBacker");
    }
  }
}
