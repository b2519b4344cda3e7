/*
 * Drives a networked printer through one shared InstaxCommands object. initialize stores the
 * address, port, socket factory and password, checks the password and printer name, and only then
 * sets the initialized flag. Every other device operation except the two progress getters and
 * setOutputLog requires that flag. Most operations open a connection with commands.connect(),
 * issue one or more requests, close the connection again, and return the last PrintEvent, so the
 * caller sees the step that ended the sequence. The printer name chooses model 1 (the Boa calls
 * plus a shading table read at initialization) or model 2 (the Bob calls, firmware and auto-sleep
 * features). All public methods are synchronized on the instance, so calls from different threads
 * run one after another.
 */
package firmware;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Map;

import javax.net.SocketFactory;

public class InstaxPrinter
{
  /**
   * Shading table passed to both image transfers. It starts empty and only initialize replaces it,
   * on a model 1 printer, with three bytes per unit of info.errorCode. A model 2 printer therefore
   * receives whatever was last stored here.
   */
  private byte[] shadingData = new byte[0];
  /**
   * Single command object used by every method. It keeps the connection settings from initialize
   * and is connected and closed around each operation; the synchronized methods keep two
   * operations from using it at the same time.
   */
  private InstaxCommands commands = new InstaxCommands();
  private final int version = 2;
  /**
   * Cleared at the start of initialize and set only at its successful end; while it is false, the
   * guarded operations return ST_BUSY with E_NOT_INITIALIZE.
   */
  private boolean initialized = false;

  /**
   * Maps the printer name to a model code. Exactly "INSTAX-xxxx" or "SP-1" gives 1 and any other
   * name gives 2, so "sp-1" in lower case gives 2. A null name throws at the length log before any
   * comparison.
   */
  private int getModelType(String InsName)
  {
    int progress = 2;

    DebugLog.write("[_getIndex]");

    Log.d("name = ", InsName);
    Log.d("name length = ", String.valueOf(InsName.length()));
    if ((InsName.equals("INSTAX-xxxx")) && (InsName.length() == 11))
      progress = 1;
    else if ((InsName.equals("SP-1")) && (InsName.length() == 4))
      progress = 1;
    else
    {
      progress = 2;
    }

    return progress;
  }

  /**
   * Prints on a model 1 printer. It opens its own connection, reads the size limits with
   * getBoaInstaxParameter, scales the bitmap down to fit them, resets the printer's image buffer,
   * closes the connection, and then calls sendBoaImage with the scaled bitmap, the limits, the
   * shading table and the JSON string. sendImage calls it after closing its own connection.
   */
  private PrintEvent sendSp1Image(Bitmap bitmap, HexListener listener, String JsonStr)
  {
    int size = 0;
    PrinterStatus info = new PrinterStatus();
    Bitmap dstbmp= null;
    PrintEvent ret = new PrintEvent();

    DebugLog.write("[_Sp1_SndImage]");

    // A null bitmap is reported as ST_BUSY with E_CONNECT before any connection is opened.
    if (bitmap == null)
    {
      ret.update(PrintEvent.PrintState.ST_BUSY, PrintEvent.PrintResult.E_CONNECT);
      DebugLog.write(ret.state.toString());
      DebugLog.write(ret.result.toString());

      return ret;
    }

    ret = commands.connect();

    // Error levels below 2 count as usable and the sequence goes on. At level 2 or more, this path
    // returns without calling close().
    if (commands.getErrorLevel(ret) >= 2)
    {
      Log.d("ConnectInstax", ret.state.toString() + " " + ret.result.toString());
      DebugLog.write(ret.state.toString());
      DebugLog.write(ret.result.toString());

      return ret;
    }

    // Fills info with the printer's limits. Below, info.errorCode serves as the maximum width and
    // info.pageCount as the maximum height, in pixels.
    ret = commands.getBoaInstaxParameter(info);

    // This query and resetImage need exactly ST_IDLE and RET_OK, which is stricter than the
    // error-level test used after connect.
    if ((ret.state != PrintEvent.PrintState.ST_IDLE) || (ret.result != PrintEvent.PrintResult.RET_OK))
    {
      Log.d("getBoaInstaxParameter", ret.state.toString() + " " + ret.result.toString());
      DebugLog.write(ret.state.toString());
      DebugLog.write(ret.result.toString());
      commands.close();

      return ret;
    }

    // Resize bitmap to printer spec
    Bitmap srcbmp = bitmap.copy(Bitmap.Config.ARGB_8888, true);
    // Width and height are read from the ARGB_8888 mutable copy. The caller's bitmap is neither
    // scaled nor recycled here.
    int width = srcbmp.getWidth();
    int height = srcbmp.getHeight();
    float scale;
    Log.d("SndImage", "src:" + String.valueOf(width) + " x " + String.valueOf(height));
    // Scaling happens only when a side exceeds its limit, so an image inside both limits is sent
    // at its own size and never enlarged. Both sides use one factor, which keeps the aspect ratio,
    // and the derived side is truncated by the int cast.
    if((width > info.errorCode) || (height > info.pageCount))
    {

      // When both sides are too large, the smaller factor is used so that both sides fit. With
      // limits 600 x 800 and a 1200 x 1200 source, sx = 0.5 and sy = 0.667, so the result is 600 x
      // 600. Equal factors take the height branch, which gives the same size.
      if ((width > info.errorCode) && (height > info.pageCount))
      {
        float sx = info.errorCode / (float)width;
        float sy = info.pageCount / (float)height;
        if (sx < sy)
        {
          //---wider Width---
          scale = sx;
          size = (int)(height * scale);
          dstbmp = Bitmap.createScaledBitmap(srcbmp, info.errorCode, size, true);
          Log.d("SndImage", "scale:" + String.valueOf(scale));
          Log.d("SndImage", "dst:" + String.valueOf(info.errorCode) + " x " + String.valueOf(size));
        }
        else
        {
          //---higher Height---
          scale = sy;
          size = (int)(width * scale);
          dstbmp = Bitmap.createScaledBitmap(srcbmp, size, info.pageCount, true);
          Log.d("SndImage", "scale:" + String.valueOf(scale));
          Log.d("SndImage", "dst:" + String.valueOf(size) + " x " + String.valueOf(info.pageCount));
        }
      }
      else if (width > info.errorCode)
      {
        // Only the width is too large. A 900 x 400 source with a width limit of 600 gives scale
        // 0.667 and height (int)266.67 = 266, so the result is 600 x 266.
        scale = (float)info.errorCode / width;
        size = (int)(height * scale);
        dstbmp = Bitmap.createScaledBitmap(srcbmp, info.errorCode, size, true);
        Log.d("SndImage", "scale:" + String.valueOf(scale));
        Log.d("SndImage", "dst:" + String.valueOf(info.errorCode) + " x " + String.valueOf(size));
      }
      else
      {
        // Only the height is too large. A 500 x 1000 source with a height limit of 800 gives scale
        // 0.8, so the result is 400 x 800.
        scale = (float)info.pageCount / height;
        size = (int)(width * scale);
        dstbmp = Bitmap.createScaledBitmap(srcbmp, size, info.pageCount, true);
        Log.d("SndImage", "scale:" + String.valueOf(scale));
        Log.d("SndImage", "dst:" + String.valueOf(size) + " x " + String.valueOf(info.pageCount));
      }

    }
    else
    {
      // In this case dstbmp is the copy itself, so the recycle check below leaves it alone.
      dstbmp = srcbmp;
    }

    // Frees the intermediate copy only when a separate scaled bitmap was made. Without the
    // identity test, the bitmap about to be sent could be recycled.
    if ((dstbmp != srcbmp) && !srcbmp.isRecycled())
      srcbmp.recycle();

    // The reset runs on the same connection as the parameter query, after the resize is done.
    ret = commands.resetImage();

    if ((ret.state != PrintEvent.PrintState.ST_IDLE) || (ret.result != PrintEvent.PrintResult.RET_OK))
    {
      Log.d("resetImage", ret.state.toString() + " " + ret.result.toString());
      DebugLog.write(ret.state.toString());
      DebugLog.write(ret.result.toString());
      commands.close();

      return ret;
    }

    // The connection opened above is closed before the transfer call, on this success path as well
    // as on the failure paths.
    commands.close();

    ret = commands.sendBoaImage(dstbmp, info.errorCode, info.pageCount, listener, shadingData, JsonStr);

    // A transfer failure is only logged, and the event is returned unchanged for the caller to
    // inspect.
    if ((ret.state != PrintEvent.PrintState.ST_IDLE) || (ret.result != PrintEvent.PrintResult.RET_OK))
    {
      Log.d("sndBoaImage", ret.state.toString() + " " + ret.result.toString());
      DebugLog.write(ret.state.toString());
      DebugLog.write(ret.result.toString());
    }

    return ret;
  }

  /**
   * Model 2 counterpart of sendSp1Image, with the same connect, resize, reset, close and transfer
   * order. Here the limits come from getBobInstaxParameter followed by getBobInstaxParameterSize,
   * and sendBobImage also receives info.columnIndex.
   */
  private PrintEvent sendSp2Image(Bitmap bitmap, HexListener listener, String JsonStr)
  {
    int size = 0;
    PrinterStatus info = new PrinterStatus();
    Bitmap dstbmp= null;
    PrintEvent ret = new PrintEvent();

    DebugLog.write("[_Sp2_SndImage]");

    if (bitmap == null)
    {
      ret.update(PrintEvent.PrintState.ST_BUSY, PrintEvent.PrintResult.E_CONNECT);
      DebugLog.write(ret.state.toString());
      DebugLog.write(ret.result.toString());

      return ret;
    }

    ret = commands.connect();

    if (commands.getErrorLevel(ret) >= 2)
    {
      Log.d("ConnectInstax", ret.state.toString() + " " + ret.result.toString());
      DebugLog.write(ret.state.toString());
      DebugLog.write(ret.result.toString());

      return ret;
    }

    ret = commands.getBobInstaxParameter(info);

    if ((ret.state != PrintEvent.PrintState.ST_IDLE) || (ret.result != PrintEvent.PrintResult.RET_OK))
    {
      Log.d("getBobInstaxParameter", ret.state.toString() + " " + ret.result.toString());
      DebugLog.write(ret.state.toString());
      DebugLog.write(ret.result.toString());
      commands.close();

      return ret;
    }

    // Second query on the same connection. Both queries must return ST_IDLE and RET_OK before the
    // limits in info are used for the resize.
    ret = commands.getBobInstaxParameterSize(info);

    if ((ret.state != PrintEvent.PrintState.ST_IDLE) || (ret.result != PrintEvent.PrintResult.RET_OK))
    {
      Log.d("getBobInstaxParameterSize", ret.state.toString() + " " + ret.result.toString());
      DebugLog.write(ret.state.toString());
      DebugLog.write(ret.result.toString());
      commands.close();

      return ret;
    }

    // Resize bitmap to printer spec
    Bitmap srcbmp = bitmap.copy(Bitmap.Config.ARGB_8888, true);
    int width = srcbmp.getWidth();
    int height = srcbmp.getHeight();
    float scale;
    Log.d("SndImage", "src:" + String.valueOf(width) + " x " + String.valueOf(height));
    // Same fit-inside scaling as sendSp1Image. For example, with limits 600 x 800 a 300 x 400
    // source falls through to the else branch and is sent unscaled.
    if((width > info.errorCode) || (height > info.pageCount))
    {

      if ((width > info.errorCode) && (height > info.pageCount))
      {
        float sx = info.errorCode / (float)width;
        float sy = info.pageCount / (float)height;
        if (sx < sy)
        {
          //---wider Width---
          scale = sx;
          size = (int)(height * scale);
          dstbmp = Bitmap.createScaledBitmap(srcbmp, info.errorCode, size, true);
          Log.d("SndImage", "scale:" + String.valueOf(scale));
          Log.d("SndImage", "dst:" + String.valueOf(info.errorCode) + " x " + String.valueOf(size));
        }
        else
        {
          //---higher Height---
          scale = sy;
          size = (int)(width * scale);
          dstbmp = Bitmap.createScaledBitmap(srcbmp, size, info.pageCount, true);
          Log.d("SndImage", "scale:" + String.valueOf(scale));
          Log.d("SndImage", "dst:" + String.valueOf(size) + " x " + String.valueOf(info.pageCount));
        }
      }
      else if (width > info.errorCode)
      {
        scale = (float)info.errorCode / width;
        size = (int)(height * scale);
        dstbmp = Bitmap.createScaledBitmap(srcbmp, info.errorCode, size, true);
        Log.d("SndImage", "scale:" + String.valueOf(scale));
        Log.d("SndImage", "dst:" + String.valueOf(info.errorCode) + " x " + String.valueOf(size));
      }
      else
      {
        scale = (float)info.pageCount / height;
        size = (int)(width * scale);
        dstbmp = Bitmap.createScaledBitmap(srcbmp, size, info.pageCount, true);
        Log.d("SndImage", "scale:" + String.valueOf(scale));
        Log.d("SndImage", "dst:" + String.valueOf(size) + " x " + String.valueOf(info.pageCount));
      }

    }
    else
    {
      dstbmp = srcbmp;
    }

    // Only the intermediate copy is freed, so the bitmap passed to sendBobImage stays valid.
    if ((dstbmp != srcbmp) && !srcbmp.isRecycled())
      srcbmp.recycle();

    ret = commands.resetImage();

    if ((ret.state != PrintEvent.PrintState.ST_IDLE) || (ret.result != PrintEvent.PrintResult.RET_OK))
    {
      Log.d("resetImage", ret.state.toString() + " " + ret.result.toString());
      DebugLog.write(ret.state.toString());
      DebugLog.write(ret.result.toString());
      commands.close();

      return ret;
    }

    commands.close();

    // info.columnIndex, as left by the two Bob parameter queries, is forwarded as the last
    // argument.
    ret = commands.sendBobImage(dstbmp, info.errorCode, info.pageCount, listener, shadingData, JsonStr, info.columnIndex);

    if ((ret.state != PrintEvent.PrintState.ST_IDLE) || (ret.result != PrintEvent.PrintResult.RET_OK))
    {
      Log.d("sndBobImage", ret.state.toString() + " " + ret.result.toString());
      DebugLog.write(ret.state.toString());
      DebugLog.write(ret.result.toString());
    }

    return ret;
  }

  /**
   * On a model 2 printer, calls setAutoSleepConfig with mode 0 and lets it write into the caller's
   * info; a model 1 printer gets ST_BUSY with E_NOT_SUPPORTED. After a successful connect, the
   * connection is closed on every path.
   */
  public synchronized PrintEvent getAutoPowerOffTime(PrinterStatus info)
  {
    PrintEvent ret = new PrintEvent();

    DebugLog.write("[GetAutoPowerOffTime]");
    if (!(initialized))
    {
      ret.update(PrintEvent.PrintState.ST_BUSY, PrintEvent.PrintResult.E_NOT_INITIALIZE);
      Log.d("GetAutoPowerOffTime", ret.state.toString() + " " + ret.result.toString());

      return ret;
    }
    DebugLog.write("ConnectInstax");
    ret = commands.connect();

    // A connect failure returns at once without close(); every connecting operation in this class
    // follows the same rule.
    if (commands.getErrorLevel(ret) >= 2)
    {
      Log.d("ConnectInstax", ret.state.toString() + " " + ret.result.toString());

      return ret;
    }
    DebugLog.write(ret.state.toString());
    DebugLog.write(ret.result.toString());

    // info.message is read right after this call as the printer name that getModelType classifies.
    // A result at error level 2 or more closes the connection and returns.
    ret = commands.getInstaxName(info);

    if (commands.getErrorLevel(ret) >= 2)
    {
      Log.d("getInstaxName", ret.state.toString() + " " + ret.result.toString());
      DebugLog.write(ret.state.toString());
      DebugLog.write(ret.result.toString());
      commands.close();

      return ret;
    }
    Log.d("info.TargetName = ", info.message);
    Log.d("info.TargetName length = ", String.valueOf(info.message.length()));
    int model = getModelType(info.message);

    switch (model)
    {
    case 2:
      // Passes mode 0, while setAutoPowerOffTime passes 2 or 3 to the same call. info carries
      // whatever the call writes back to the caller.
      ret = commands.setAutoSleepConfig(0, info);

      if (commands.getErrorLevel(ret) >= 2)
      {
        Log.d("InstaxSetAutoSleepConfig", ret.state.toString() + " " + ret.result.toString());
        DebugLog.write(ret.state.toString());
        DebugLog.write(ret.result.toString());
        commands.close();

        return ret;
      }
      DebugLog.write(ret.state.toString());
      DebugLog.write(ret.result.toString());
      DebugLog.write("CloseInstax");

      commands.close();

      return ret;
    case 1:
      ret.update(PrintEvent.PrintState.ST_BUSY, PrintEvent.PrintResult.E_NOT_SUPPORTED);

      commands.close();

      return ret;
    default:
    }

    ret.update(PrintEvent.PrintState.ST_BUSY, PrintEvent.PrintResult.E_NOT_SUPPORTED);

    commands.close();

    return ret;
  }

  /**
   * Asks a model 2 printer for the outcome of a firmware update. info is a local PrinterStatus, so
   * flagA, flagB, flagC and gamma are only logged and only the PrintEvent reaches the caller. A
   * model 1 printer gets E_NOT_SUPPORTED.
   */
  public synchronized PrintEvent getFirmwareUpdateResult()
  {
    PrinterStatus info = new PrinterStatus();
    PrintEvent ret = new PrintEvent();

    DebugLog.write("[GetFirmwareUpdateResult]");
    if (!(initialized))
    {
      ret.update(PrintEvent.PrintState.ST_BUSY, PrintEvent.PrintResult.E_NOT_INITIALIZE);
      Log.d("GetFirmwareUpdateResult", ret.state.toString() + " " + ret.result.toString());

      return ret;
    }
    DebugLog.write("ConnectInstax");
    ret = commands.connect();

    if (commands.getErrorLevel(ret) >= 2)
    {
      Log.d("ConnectInstax", ret.state.toString() + " " + ret.result.toString());

      return ret;
    }
    DebugLog.write(ret.state.toString());
    DebugLog.write(ret.result.toString());

    ret = commands.getInstaxName(info);

    if (commands.getErrorLevel(ret) >= 2)
    {
      Log.d("getInstaxName", ret.state.toString() + " " + ret.result.toString());
      DebugLog.write(ret.state.toString());
      DebugLog.write(ret.result.toString());
      commands.close();

      return ret;
    }

    // E_FILM_EMPTY and E_COVER_OPEN can reach this line only at an error level below 2. They are
    // turned into ST_IDLE and RET_OK, so a printer with no film or an open cover still goes on to
    // the update query.
    if ((ret.result == PrintEvent.PrintResult.E_FILM_EMPTY) || (ret.result == PrintEvent.PrintResult.E_COVER_OPEN)) ret
      .update(PrintEvent.PrintState.ST_IDLE, PrintEvent.PrintResult.RET_OK);
    Log.d("info.TargetName = ", info.message);
    Log.d("info.TargetName length = ", String.valueOf(info.message.length()));
    int model = getModelType(info.message);

    switch (model)
    {
    case 2:
      ret = commands.getBobFirmwareUpdateResult(info);

      if (commands.getErrorLevel(ret) >= 2)
      {
        Log.d("getBobFirmwareUpdateResult", ret.state.toString() + " " + ret.result.toString());
        DebugLog.write(ret.state.toString());
        DebugLog.write(ret.result.toString());
        commands.close();

        return ret;
      }
      // The same rewrite is applied to the update query's own result before it is returned.
      if ((ret.result == PrintEvent.PrintResult.E_FILM_EMPTY) || (ret.result == PrintEvent.PrintResult.E_COVER_OPEN)) ret
        .update(PrintEvent.PrintState.ST_IDLE, PrintEvent.PrintResult.RET_OK);
      Log.d("info.RewriteNum = ", String.valueOf(info.flagB));
      Log.d("info.NotWrite = ", String.valueOf(info.flagA));
      Log.d("info.RetryNum = ", String.valueOf(info.gamma));
      Log.d("info.ProgramNo = ", String.valueOf(info.flagC));
      DebugLog.write(ret.state.toString());
      DebugLog.write(ret.result.toString());
      DebugLog.write("CloseInstax");

      commands.close();

      return ret;
    case 1:
      ret.update(PrintEvent.PrintState.ST_BUSY, PrintEvent.PrintResult.E_NOT_SUPPORTED);

      commands.close();

      return ret;
    default:
    }

    ret.update(PrintEvent.PrintState.ST_BUSY, PrintEvent.PrintResult.E_NOT_SUPPORTED);

    commands.close();

    return ret;
  }

  /**
   * Hands the caller's map through to commands.getFunctionVersion on an open connection and
   * returns that call's event after closing.
   */
  public synchronized PrintEvent getFunctionVersion(Map FuncParam)
  {
    PrintEvent ret = new PrintEvent();
    DebugLog.write("[GetFuncVersion]");
    if (!(initialized))
    {
      ret.update(PrintEvent.PrintState.ST_BUSY, PrintEvent.PrintResult.E_NOT_INITIALIZE);
      Log.d("GetFunctionVersion", ret.state.toString() + " " + ret.result.toString());

      return ret;
    }
    DebugLog.write("ConnectInstax");
    ret = commands.connect();

    if (commands.getErrorLevel(ret) >= 2)
    {
      Log.d("ConnectInstax", ret.state.toString() + " " + ret.result.toString());

      return ret;
    }
    DebugLog.write(ret.state.toString());
    DebugLog.write(ret.result.toString());

    // Results below error level 2 are logged to DebugLog and returned the same way as a full
    // success.
    ret = commands.getFunctionVersion(FuncParam);

    if (commands.getErrorLevel(ret) >= 2)
    {
      Log.d("GetFunctionVersion", ret.state.toString() + " " + ret.result.toString());
      commands.close();

      return ret;
    }
    DebugLog.write(ret.state.toString());
    DebugLog.write(ret.result.toString());

    commands.close();

    return ret;
  }

  /**
   * Fills the caller's info over one connection: the name first, then the version, then the
   * model's parameter queries. It also calls commands.setModelValue, so it changes state held by
   * commands that outlasts this call.
   */
  public synchronized PrintEvent getInstaxInfo(PrinterStatus info)
  {
    PrintEvent ret = new PrintEvent();

    DebugLog.write("[GetInstaxInfo]");
    if (!(initialized))
    {
      ret.update(PrintEvent.PrintState.ST_BUSY, PrintEvent.PrintResult.E_NOT_INITIALIZE);
      Log.d("GetInstaxInfo", ret.state.toString() + " " + ret.result.toString());

      return ret;
    }

    DebugLog.write("ConnectInstax");
    ret = commands.connect();

    if (commands.getErrorLevel(ret) >= 2)
    {
      Log.d("ConnectInstax", ret.state.toString() + " " + ret.result.toString());

      return ret;
    }
    DebugLog.write(ret.state.toString());
    DebugLog.write(ret.result.toString());

    ret = commands.getInstaxName(info);

    if (commands.getErrorLevel(ret) >= 2)
    {
      Log.d("getInstaxName", ret.state.toString() + " " + ret.result.toString());
      DebugLog.write(ret.state.toString());
      DebugLog.write(ret.result.toString());
      commands.close();

      return ret;
    }
    // Repeats the name test of getModelType inline. The two listed names give widthValue 1 and
    // model value 2; any other name gives widthValue 2 and model value 16. initialize and
    // sendImage use getModelType, so a name added to one test must also be added to the other.
    if ((info.message.equals("INSTAX-xxxx")) && (info.message.length() == 11))
    {
      info.widthValue = 1;
      commands.setModelValue(2);
    }
    else if ((info.message.equals("SP-1")) && (info.message.length() == 4))
    {
      info.widthValue = 1;
      commands.setModelValue(2);
    }
    else
    {
      info.widthValue = 2;
      commands.setModelValue(16);
    }
    DebugLog.write(ret.state.toString());
    DebugLog.write(ret.result.toString());
    DebugLog.write("getVersion");

    // getVersion runs after setModelValue, so it sees the model value chosen above.
    ret = commands.getVersion(info);

    if (commands.getErrorLevel(ret) >= 2)
    {
      Log.d("getVersion", ret.state.toString() + " " + ret.result.toString());
      DebugLog.write(ret.state.toString());
      DebugLog.write(ret.result.toString());
      commands.close();

      return ret;
    }

    // widthValue, set from the name above, selects the queries. Value 2 runs both Bob queries and
    // value 1 runs the Boa query.
    switch (info.widthValue)
    {
    case 2:
      ret = commands.getBobInstaxParameter(info);

      if (commands.getErrorLevel(ret) >= 2)
      {
        Log.d("getInstaxParameter", ret.state.toString() + " " + ret.result.toString());
        DebugLog.write(ret.state.toString());
        DebugLog.write(ret.result.toString());
        commands.close();

        return ret;
      }

      ret = commands.getBobInstaxParameterSize(info);

      if (commands.getErrorLevel(ret) >= 2)
      {
        Log.d("Bob_getInstaxParameterSize", ret.state.toString() + " " + ret.result.toString());
        DebugLog.write(ret.state.toString());
        DebugLog.write(ret.result.toString());
        commands.close();

        return ret;
      }
      break;
    case 1:
      ret = commands.getBoaInstaxParameter(info);

      if (commands.getErrorLevel(ret) >= 2)
      {
        Log.d("getInstaxParameter", ret.state.toString() + " " + ret.result.toString());
        DebugLog.write(ret.state.toString());
        DebugLog.write(ret.result.toString());
        commands.close();

        return ret;
      }
      // For model 1 these fields are zeroed after the query, so a reused PrinterStatus does not
      // keep values from an earlier model 2 call.
      info.mode = 0;
      info.rowIndex = 0;
      info.columnIndex = 0;
      info.dotCount = 0;
      info.byteCount = 0L;
      break;
    default:
      ret.update(PrintEvent.PrintState.ST_IDLE, PrintEvent.PrintResult.E_NOT_SUPPORTED);

      commands.close();

      return ret;
    }

    commands.close();

    return ret;
  }

  /**
   * Reads the password-enable state into the caller's info. initialize makes the same call and
   * then tests info.paused.
   */
  public synchronized PrintEvent getPasswordEnable(PrinterStatus info)
  {
    PrintEvent ret = new PrintEvent();

    DebugLog.write("[GetInstaxPasswordEnable]");
    if (!(initialized))
    {
      ret.update(PrintEvent.PrintState.ST_BUSY, PrintEvent.PrintResult.E_NOT_INITIALIZE);
      Log.d("GetInstaxPasswordEnable", ret.state.toString() + " " + ret.result.toString());

      return ret;
    }

    DebugLog.write("ConnectInstax");
    ret = commands.connect();

    if (commands.getErrorLevel(ret) >= 2)
    {
      Log.d("ConnectInstax", ret.state.toString() + " " + ret.result.toString());
      return ret;
    }
    DebugLog.write(ret.state.toString());
    DebugLog.write(ret.result.toString());

    // A failure at level 2 or more closes the connection without writing to DebugLog; the state is
    // logged only through Log.d.
    ret = commands.getInstaxPasswordEnable(info);

    if (commands.getErrorLevel(ret) >= 2)
    {
      Log.d("getInstaxPasswordEnable", ret.state.toString() + " " + ret.result.toString());
      commands.close();

      return ret;
    }
    DebugLog.write(ret.state.toString());
    DebugLog.write(ret.result.toString());
    DebugLog.write("CloseInstax");

    commands.close();

    return ret;
  }

  /**
   * Hands Stop to commands.getPrintSetting without opening a connection. The returned event is the
   * PrintEvent created at the top, not a result of that call. A null Stop returns ST_BUSY with
   * E_CONNECT.
   */
  public synchronized PrintEvent getPrintSetting(PrintConfig Stop)
  {
    PrintEvent ret = new PrintEvent();

    DebugLog.write("[GetInstaxPrintSetting]");
    if (!(initialized))
    {
      ret.update(PrintEvent.PrintState.ST_BUSY, PrintEvent.PrintResult.E_NOT_INITIALIZE);
      Log.d("GetInstaxPrintSetting", ret.state.toString() + " " + ret.result.toString());

      return ret;
    }

    if (Stop == null)
    {
      ret.update(PrintEvent.PrintState.ST_BUSY, PrintEvent.PrintResult.E_CONNECT);
      DebugLog.write(ret.state.toString());
      DebugLog.write(ret.result.toString());

      return ret;
    }

    commands.getPrintSetting(Stop);

    DebugLog.write(ret.state.toString());
    DebugLog.write(ret.result.toString());

    return ret;
  }

  /**
   * Connects, asks for the printer status, closes, and returns the status event. Both branches
   * close and return the same event; the level check only decides whether it is logged with Log.d
   * or with DebugLog.
   */
  public synchronized PrintEvent getStatus()
  {
    PrintEvent ret = new PrintEvent();
    DebugLog.write("[GetInstaxStatus]");
    if (!(initialized))
    {
      ret.update(PrintEvent.PrintState.ST_BUSY, PrintEvent.PrintResult.E_NOT_INITIALIZE);
      Log.d("GetInstaxStatus", ret.state.toString() + " " + ret.result.toString());

      return ret;
    }
    DebugLog.write("ConnectInstax");
    ret = commands.connect();

    if (commands.getErrorLevel(ret) >= 2)
    {
      Log.d("ConnectInstax", ret.state.toString() + " " + ret.result.toString());

      return ret;
    }
    DebugLog.write(ret.state.toString());
    DebugLog.write(ret.result.toString());

    ret = commands.getInstaxStatus();

    if (commands.getErrorLevel(ret) >= 2)
    {
      Log.d("getInstaxStatus", ret.state.toString() + " " + ret.result.toString());
      commands.close();

      return ret;
    }
    DebugLog.write(ret.state.toString());
    DebugLog.write(ret.result.toString());

    commands.close();

    return ret;
  }

  /**
   * Returns the print progress kept by commands, with no initialized check and no connection.
   * Because the method is synchronized, it runs only between other synchronized calls on this
   * instance.
   */
  public synchronized int getPrintProgress()
  {
    int progress = 0;

    DebugLog.write("[GetPrintProgress]");
    progress = commands.getPrintProgress();
    DebugLog.write(String.format("%d", progress));

    return progress;
  }

  /**
   * Same pattern for firmware transfer progress: no initialized check, no connection, and no
   * waiting beyond the instance lock.
   */
  public synchronized int getSndFirmwareProgress()
  {
    int progress = 0;

    DebugLog.write("[GetSndFirmwareProgress]");
    progress = commands.getSndFirmwareProgress();
    DebugLog.write(String.format("%d", progress));

    return progress;
  }

  /**
   * Sets up the connection and verifies access; initialized becomes true only when every checked
   * step passes. A password of -1 skips the enable query and goes straight to checkInstaxPassword.
   * Any other password is checked only when the printer reports one as enabled through
   * info.paused, and fails with E_UNMATCH_PASS if the check leaves info.paused false.
   */
  public synchronized PrintEvent initialize(String address, int port, int password, SocketFactory SocFact)
  {
    PrintEvent ret = new PrintEvent();
    PrinterStatus info = new PrinterStatus();

    DebugLog.write("[InitialInstax]");

    // Cleared first, so a failed re-initialization leaves the object uninitialized instead of
    // running with the new settings.
    if (initialized) initialized = false;

    // Connection settings are stored before anything is sent. A null SocketFactory is passed on as
    // it is and logged as "null".
    commands.setConnection(address, port, SocFact);
    Log.d("InitialInstax", address + " " + String.valueOf(port) + " SocketFactory:" + (SocFact == null ? "null" : "Specify from app"));
    Log.d("InitialInstax", "password:****");
    DebugLog.write("Password : ****");

    // The password goes to commands before connecting. Anything other than ST_IDLE with RET_OK
    // stops here, before any connect.
    ret = commands.setSecurityPassword(password);

    if ((ret.state != PrintEvent.PrintState.ST_IDLE) || (ret.result != PrintEvent.PrintResult.RET_OK))
    {
      Log.d("setSecurityPassword", ret.state.toString() + " " + ret.result.toString());
      return ret;
    }
    DebugLog.write(ret.state.toString());
    DebugLog.write(ret.result.toString());
    DebugLog.write("ConnectInstax");

    ret = commands.connect();

    if (commands.getErrorLevel(ret) >= 2)
    {
      Log.d("ConnectInstax", ret.state.toString() + " " + ret.result.toString());
      return ret;
    }
    DebugLog.write(ret.state.toString());
    DebugLog.write(ret.result.toString());

    if (password != -1)
    {
      ret = commands.getInstaxPasswordEnable(info);

      if (commands.getErrorLevel(ret) >= 2)
      {
        Log.d("getInstaxPasswordEnable", ret.state.toString() + " " + ret.result.toString());
        DebugLog.write(ret.state.toString());
        DebugLog.write(ret.result.toString());
        commands.close();

        return ret;
      }

      // The password is sent only when the printer reports a password as enabled; otherwise this
      // branch sends nothing.
      if (info.paused)
      {
        ret = commands.checkInstaxPassword(password, info);

        if (commands.getErrorLevel(ret) >= 2)
        {
          Log.d("checkInstaxPassword", ret.state.toString() + " " + ret.result.toString());
          DebugLog.write(ret.state.toString());
          DebugLog.write(ret.result.toString());
          commands.close();

          return ret;
        }

        // After the check, info.paused being false counts as a mismatch. The result is ST_BUSY
        // with E_UNMATCH_PASS, the connection is closed, and initialized stays false.
        if (!info.paused)
        {
          Log.d("checkInstaxPassword", "PasswordEnable = false");
          ret.update(PrintEvent.PrintState.ST_BUSY, PrintEvent.PrintResult.E_UNMATCH_PASS);
          DebugLog.write(ret.state.toString());
          DebugLog.write(ret.result.toString());
          commands.close();

          return ret;
        }
      }
    }
    else
    {
      // The -1 path runs the check without asking whether a password is enabled, and passes when
      // the result is below error level 2.
      ret = commands.checkInstaxPassword(password, info);

      if (commands.getErrorLevel(ret) >= 2)
      {
        Log.d("checkInstaxPassword", ret.state.toString() + " " + ret.result.toString());
        commands.close();

        return ret;
      }
      DebugLog.write(ret.state.toString());
      DebugLog.write(ret.result.toString());
    }

    // The name query decides below whether a shading table is read and whether the model is
    // accepted at all.
    ret = commands.getInstaxName(info);

    if (commands.getErrorLevel(ret) >= 2)
    {
      Log.d("getInstaxName", ret.state.toString() + " " + ret.result.toString());
      DebugLog.write(ret.state.toString());
      DebugLog.write(ret.result.toString());
      commands.close();

      return ret;
    }
    DebugLog.write(ret.state.toString());
    DebugLog.write(ret.result.toString());

    Log.d("info.TargetName = ", info.message);
    Log.d("info.TargetName length = ", String.valueOf(info.message.length()));
    int model = getModelType(info.message);

    switch (model)
    {
    case 1:
      // Model 1 allocates three bytes per unit of info.errorCode; for example, 600 gives 1800
      // bytes. The field is replaced before the read, so it keeps the new array even if the read
      // fails.
      shadingData = new byte[info.errorCode * 3];

      DebugLog.write("getShadingData");

      // Its result is only logged. The update after the switch sets RET_OK regardless, so a failed
      // read does not stop initialization.
      ret = commands.getShadingData(shadingData, info.errorCode);

      DebugLog.write(ret.state.toString());
      DebugLog.write(ret.result.toString());
      break;
    case 2:
      // Model 2 needs no shading table, so shadingData keeps its earlier contents.
      break;
    default:
      ret.update(PrintEvent.PrintState.ST_IDLE, PrintEvent.PrintResult.E_NOT_SUPPORTED);
      commands.close();

      return ret;
    }

    commands.close();
    // Reaching this point means every checked step passed. The event is overwritten with ST_IDLE
    // and RET_OK, and the flag is set last.
    ret.update(PrintEvent.PrintState.ST_IDLE, PrintEvent.PrintResult.RET_OK);
    initialized = true;

    return ret;
  }

  /**
   * Sends the old and new password to the printer over a fresh connection. The password stored in
   * commands by initialize is not updated here.
   */
  public synchronized PrintEvent changePassword(int oldPass, int newPass)
  {
    PrintEvent ret = new PrintEvent();

    DebugLog.write("[InstaxChangePassword]");
    if (!(initialized))
    {
      ret.update(PrintEvent.PrintState.ST_BUSY, PrintEvent.PrintResult.E_NOT_INITIALIZE);
      Log.d("InstaxChangePassword", ret.state.toString() + " " + ret.result.toString());

      return ret;
    }

    DebugLog.write("ConnectInstax");
    ret = commands.connect();

    if (commands.getErrorLevel(ret) >= 2)
    {
      Log.d("ConnectInstax", ret.state.toString() + " " + ret.result.toString());
      return ret;
    }
    DebugLog.write(ret.state.toString());
    DebugLog.write(ret.result.toString());

    ret = commands.changePassword(oldPass, newPass);

    if (commands.getErrorLevel(ret) >= 2)
    {
      Log.d("InstaxChangePassword", ret.state.toString() + " " + ret.result.toString());
      commands.close();

      return ret;
    }
    DebugLog.write(ret.state.toString());
    DebugLog.write(ret.result.toString());
    DebugLog.write("CloseInstax");

    commands.close();

    return ret;
  }

  /**
   * Sends setLock with 1 and requires exactly ST_IDLE with RET_OK. unlock sends 0 but accepts any
   * result below error level 2.
   */
  public synchronized PrintEvent lock()
  {
    PrintEvent ret = new PrintEvent();

    DebugLog.write("[InstaxLock]");
    if (!(initialized))
    {
      ret.update(PrintEvent.PrintState.ST_BUSY, PrintEvent.PrintResult.E_NOT_INITIALIZE);
      Log.d("InstaxLock", ret.state.toString() + " " + ret.result.toString());

      return ret;
    }

    DebugLog.write("ConnectInstax");
    ret = commands.connect();

    if (commands.getErrorLevel(ret) >= 2)
    {
      Log.d("ConnectInstax", ret.state.toString() + " " + ret.result.toString());

      return ret;
    }
    DebugLog.write(ret.state.toString());
    DebugLog.write(ret.result.toString());

    ret = commands.setLock((byte)1);

    if ((ret.state != PrintEvent.PrintState.ST_IDLE) || (ret.result != PrintEvent.PrintResult.RET_OK))
    {
      Log.d("InstaxLock", ret.state.toString() + " " + ret.result.toString());
      commands.close();

      return ret;
    }
    DebugLog.write(ret.state.toString());
    DebugLog.write(ret.result.toString());
    DebugLog.write("CloseInstax");

    commands.close();

    return ret;
  }

  /**
   * Connects, sends the power-off request, and closes; a result below error level 2 is returned
   * the same way as success.
   */
  public synchronized PrintEvent powerOff()
  {
    PrintEvent ret = new PrintEvent();

    DebugLog.write("[InstaxPowerOff]");
    if (!(initialized))
    {
      ret.update(PrintEvent.PrintState.ST_BUSY, PrintEvent.PrintResult.E_NOT_INITIALIZE);
      Log.d("InstaxPowerOff", ret.state.toString() + " " + ret.result.toString());

      return ret;
    }

    DebugLog.write("ConnectInstax");
    ret = commands.connect();

    if (commands.getErrorLevel(ret) >= 2)
    {
      Log.d("ConnectInstax", ret.state.toString() + " " + ret.result.toString());

      return ret;
    }
    DebugLog.write(ret.state.toString());
    DebugLog.write(ret.result.toString());

    // close() still runs after this request on both branches, so the connection is released
    // whatever the printer does after receiving it.
    ret = commands.powerOff();

    if (commands.getErrorLevel(ret) >= 2)
    {
      Log.d("InstaxPowerOff", ret.state.toString() + " " + ret.result.toString());
      commands.close();

      return ret;
    }
    DebugLog.write(ret.state.toString());
    DebugLog.write(ret.result.toString());

    commands.close();
    return ret;
  }

  /**
   * The parameter Log hides android.util.Log inside this method, so Log.d cannot be called here
   * without the full class name. No initialized check applies.
   */
  public synchronized boolean setOutputLog(String Log)
  {
    DebugLog.write("[InstaxSetOutputLog]");

    return commands.setOutputLog(Log);
  }

  public synchronized PrintEvent unlock()
  {
    PrintEvent ret = new PrintEvent();

    DebugLog.write("[InstaxUnLock]");
    if (!(initialized))
    {
      ret.update(PrintEvent.PrintState.ST_BUSY, PrintEvent.PrintResult.E_NOT_INITIALIZE);
      Log.d("InstaxUnlock", ret.state.toString() + " " + ret.result.toString());

      return ret;
    }
    DebugLog.write("ConnectInstax");
    ret = commands.connect();

    if (commands.getErrorLevel(ret) >= 2)
    {
      Log.d("ConnectInstax", ret.state.toString() + " " + ret.result.toString());

      return ret;
    }
    DebugLog.write(ret.state.toString());
    DebugLog.write(ret.result.toString());

    // Byte 0 is the unlock value; lock passes 1 to the same call.
    ret = commands.setLock((byte)0);

    if (commands.getErrorLevel(ret) >= 2)
    {
      Log.d("InstaxUnlock", ret.state.toString() + " " + ret.result.toString());
      commands.close();

      return ret;
    }
    DebugLog.write(ret.state.toString());
    DebugLog.write(ret.result.toString());
    DebugLog.write("CloseInstax");

    commands.close();
    return ret;
  }

  /**
   * Passes the cancel request to commands with the listener and opens no connection. Being
   * synchronized, it runs only while no other synchronized call on this instance holds the lock.
   */
  public synchronized PrintEvent cancelPrint(HexListener listener)
  {
    PrintEvent ret = new PrintEvent();

    DebugLog.write("[PrintCancel]");
    if (!(initialized))
    {
      ret.update(PrintEvent.PrintState.ST_BUSY, PrintEvent.PrintResult.E_NOT_INITIALIZE);
      Log.d("PrintCancel", ret.state.toString() + " " + ret.result.toString());

      return ret;
    }

    ret = commands.cancelPrint(listener);

    DebugLog.write(ret.state.toString());
    DebugLog.write(ret.result.toString());

    return ret;
  }

  /**
   * Sets auto sleep on a model 2 printer only. The time value itself is not passed on: 0 selects
   * mode 2, and any other value, such as 30 or -5, selects mode 3. info is handed to
   * setAutoSleepConfig along with the mode.
   */
  public synchronized PrintEvent setAutoPowerOffTime(PrinterStatus info, int time)
  {
    DebugLog.write("[SetAutoPowerOffTime]");
    PrintEvent ret = new PrintEvent();
    if (!(initialized))
    {
      ret.update(PrintEvent.PrintState.ST_BUSY, PrintEvent.PrintResult.E_NOT_INITIALIZE);
      Log.d("SetAutoPowerOffTime", ret.state.toString() + " " + ret.result.toString());

      return ret;
    }

    DebugLog.write("ConnectInstax");
    ret = commands.connect();

    if (commands.getErrorLevel(ret) >= 2)
    {
      Log.d("ConnectInstax", ret.state.toString() + " " + ret.result.toString());

      return ret;
    }
    DebugLog.write(ret.state.toString());
    DebugLog.write(ret.result.toString());

    ret = commands.getInstaxName(info);

    if (commands.getErrorLevel(ret) >= 2)
    {
      Log.d("getInstaxName", ret.state.toString() + " " + ret.result.toString());
      DebugLog.write(ret.state.toString());
      DebugLog.write(ret.result.toString());
      commands.close();

      return ret;
    }
    Log.d("info.TargetName = ", info.message);
    Log.d("info.TargetName length = ", String.valueOf(info.message.length()));
    int model = getModelType(info.message);

    switch (model)
    {
    case 2:
      if (time == 0)
        ret = commands.setAutoSleepConfig(2, info);
      else
        ret = commands.setAutoSleepConfig(3, info);

      if (commands.getErrorLevel(ret) >= 2)
      {
        Log.d("InstaxSetAutoSleepConfig", ret.state.toString() + " " + ret.result.toString());
        DebugLog.write(ret.state.toString());
        DebugLog.write(ret.result.toString());
        commands.close();

        return ret;
      }
      DebugLog.write(ret.state.toString());
      DebugLog.write(ret.result.toString());
      DebugLog.write("CloseInstax");

      commands.close();

      return ret;
    case 1:
      ret.update(PrintEvent.PrintState.ST_BUSY, PrintEvent.PrintResult.E_NOT_SUPPORTED);

      commands.close();

      return ret;
    default:
    }

    ret.update(PrintEvent.PrintState.ST_BUSY, PrintEvent.PrintResult.E_NOT_SUPPORTED);

    commands.close();

    return ret;
  }

  /**
   * Sends a firmware string to a model 2 printer; a model 1 printer gets E_NOT_SUPPORTED. A null
   * string throws at isEmpty, and an empty one returns E_NOT_FIRMWARE_DATA before connecting.
   */
  public synchronized PrintEvent sendFirmware(String sndFirmware, HexListener listener)
  {
    DebugLog.write("[SndFirmware]");
    PrintEvent ret = new PrintEvent();
    PrinterStatus info = new PrinterStatus();
    if (!(initialized))
    {
      ret.update(PrintEvent.PrintState.ST_BUSY, PrintEvent.PrintResult.E_NOT_INITIALIZE);
      Log.d("SndFirmware", ret.state.toString() + " " + ret.result.toString());

      return ret;
    }

    if (sndFirmware.isEmpty())
    {
      ret.update(PrintEvent.PrintState.ST_BUSY, PrintEvent.PrintResult.E_NOT_FIRMWARE_DATA);

      Log.d("SndFirmware", ret.state.toString() + " " + ret.result.toString());

      return ret;
    }

    DebugLog.write("ConnectInstax");
    ret = commands.connect();

    if (commands.getErrorLevel(ret) >= 2)
    {
      Log.d("ConnectInstax", ret.state.toString() + " " + ret.result.toString());

      return ret;
    }
    DebugLog.write(ret.state.toString());
    DebugLog.write(ret.result.toString());

    ret = commands.getInstaxName(info);

    if (commands.getErrorLevel(ret) >= 2)
    {
      Log.d("getInstaxName", ret.state.toString() + " " + ret.result.toString());
      DebugLog.write(ret.state.toString());
      DebugLog.write(ret.result.toString());
      commands.close();

      return ret;
    }

    // As in getFirmwareUpdateResult, film-empty and cover-open results below error level 2 are
    // treated as ST_IDLE with RET_OK.
    if ((ret.result == PrintEvent.PrintResult.E_FILM_EMPTY) || (ret.result == PrintEvent.PrintResult.E_COVER_OPEN)) ret
      .update(PrintEvent.PrintState.ST_IDLE, PrintEvent.PrintResult.RET_OK);
    Log.d("info.TargetName = ", info.message);
    Log.d("info.TargetName length = ", String.valueOf(info.message.length()));
    int model = getModelType(info.message);

    switch (model)
    {
    case 2:
      DebugLog.write(ret.state.toString());
      DebugLog.write(ret.result.toString());

      DebugLog.write(ret.state.toString());
      DebugLog.write(ret.result.toString());
      DebugLog.write("CloseInstax");

      // The name-query connection is closed before the transfer, so sendBobFirmware is called with
      // no connection opened by this method.
      commands.close();

      ret = commands.sendBobFirmware(sndFirmware, listener);

      // Level 2 or more is logged; a lower-level E_FILM_EMPTY or E_COVER_OPEN becomes ST_IDLE with
      // RET_OK, like the name query result above.
      if (commands.getErrorLevel(ret) >= 2)
      {
        Log.d("sndBobFirmware", ret.state.toString() + " " + ret.result.toString());
        DebugLog.write(ret.state.toString());
        DebugLog.write(ret.result.toString());
      }
      else if ((ret.result == PrintEvent.PrintResult.E_FILM_EMPTY) || (ret.result == PrintEvent.PrintResult.E_COVER_OPEN))
      {
        ret.update(PrintEvent.PrintState.ST_IDLE, PrintEvent.PrintResult.RET_OK);
      }

      DebugLog.write(ret.state.toString());
      DebugLog.write(ret.result.toString());

      return ret;
    case 1:
      ret.update(PrintEvent.PrintState.ST_BUSY, PrintEvent.PrintResult.E_NOT_SUPPORTED);
      commands.close();

      return ret;
    }

    ret.update(PrintEvent.PrintState.ST_BUSY, PrintEvent.PrintResult.E_NOT_SUPPORTED);
    commands.close();

    return ret;
  }

  /**
   * Entry point for printing. It reads the name on its own connection, closes it, then hands off
   * to sendSp1Image or sendSp2Image, each of which opens a new connection. The name query here
   * must return exactly ST_IDLE with RET_OK, so E_FILM_EMPTY or E_COVER_OPEN stops the print
   * before any image work.
   */
  public synchronized PrintEvent sendImage(Bitmap Bitmap, HexListener listener, String JsonStr)
  {
    PrintEvent ret = new PrintEvent();
    PrinterStatus info = new PrinterStatus();

    DebugLog.write("[SndImage]");
    if (!(initialized))
    {
      ret.update(PrintEvent.PrintState.ST_BUSY, PrintEvent.PrintResult.E_NOT_INITIALIZE);
      Log.d("SndImage", ret.state.toString() + " " + ret.result.toString());

      return ret;
    }

    DebugLog.write("ConnectInstax");
    ret = commands.connect();

    if (commands.getErrorLevel(ret) >= 2)
    {
      Log.d("ConnectInstax", ret.state.toString() + " " + ret.result.toString());

      return ret;
    }

    DebugLog.write(ret.state.toString());
    DebugLog.write(ret.result.toString());

    ret = commands.getInstaxName(info);

    if ((ret.state != PrintEvent.PrintState.ST_IDLE) || (ret.result != PrintEvent.PrintResult.RET_OK))
    {
      Log.d("getInstaxName", ret.state.toString() + " " + ret.result.toString());
      DebugLog.write(ret.state.toString());
      DebugLog.write(ret.result.toString());
      commands.close();

      return ret;
    }

    Log.d("info.TargetName = ", info.message);
    Log.d("info.TargetName length = ", String.valueOf(info.message.length()));
    int model = getModelType(info.message);

    DebugLog.write(ret.state.toString());
    DebugLog.write(ret.result.toString());

    // Closed before dispatch, because each helper starts with its own commands.connect().
    commands.close();
    switch (model)
    {
    case 2:
      ret = sendSp2Image(Bitmap, listener, JsonStr);
      break;
    case 1:
      ret = sendSp1Image(Bitmap, listener, JsonStr);
      break;
    default:
      ret.update(PrintEvent.PrintState.ST_IDLE, PrintEvent.PrintResult.E_NOT_SUPPORTED);
    }

    return ret;
  }

  /**
   * Passes the image-transfer cancel to commands with the listener, without connecting. Like
   * cancelPrint, it needs only the initialized flag and the instance lock.
   */
  public synchronized PrintEvent cancelImage(HexListener listener)
  {
    PrintEvent ret = new PrintEvent();
    DebugLog.write("[SndImageCancel]");
    if (!(initialized))
    {
      ret.update(PrintEvent.PrintState.ST_BUSY, PrintEvent.PrintResult.E_NOT_INITIALIZE);
      Log.d("SndImageCancel", ret.state.toString() + " " + ret.result.toString());

      return ret;
    }
    ret = commands.cancelImage(listener);

    DebugLog.write(ret.state.toString());
    DebugLog.write(ret.result.toString());

    return ret;
  }

  /**
   * Starts the firmware update on a model 2 printer after a name query. As in sendFirmware, the
   * connection is closed before commands.startFirmwareUpdate is called, and film-empty or
   * cover-open results below level 2 count as success. A model 1 printer gets E_NOT_SUPPORTED.
   */
  public synchronized PrintEvent startFirmwareUpdate(HexListener listener)
  {
    DebugLog.write("[StartFirmwareUpdate]");
    PrintEvent ret = new PrintEvent();
    PrinterStatus info = new PrinterStatus();
    if (!(initialized))
    {
      ret.update(PrintEvent.PrintState.ST_BUSY, PrintEvent.PrintResult.E_NOT_INITIALIZE);
      Log.d("StartFirmwareUpdate", ret.state.toString() + " " + ret.result.toString());

      return ret;
    }

    DebugLog.write("ConnectInstax");
    ret = commands.connect();

    if (commands.getErrorLevel(ret) >= 2)
    {
      Log.d("ConnectInstax", ret.state.toString() + " " + ret.result.toString());

      return ret;
    }
    DebugLog.write(ret.state.toString());
    DebugLog.write(ret.result.toString());

    ret = commands.getInstaxName(info);

    if (commands.getErrorLevel(ret) >= 2)
    {
      Log.d("getInstaxName", ret.state.toString() + " " + ret.result.toString());
      DebugLog.write(ret.state.toString());
      DebugLog.write(ret.result.toString());
      commands.close();

      return ret;
    }
    if ((ret.result == PrintEvent.PrintResult.E_FILM_EMPTY) || (ret.result == PrintEvent.PrintResult.E_COVER_OPEN)) ret
      .update(PrintEvent.PrintState.ST_IDLE, PrintEvent.PrintResult.RET_OK);
    Log.d("info.TargetName = ", info.message);
    Log.d("info.TargetName length = ", String.valueOf(info.message.length()));
    int model = getModelType(info.message);

    switch (model)
    {
    case 2:
      DebugLog.write(ret.state.toString());
      DebugLog.write(ret.result.toString());

      DebugLog.write("CloseInstax");

      commands.close();

      // Called with no connection held by this method. Its event is returned after at most the
      // film-empty and cover-open rewrite.
      ret = commands.startFirmwareUpdate(listener);

      if (commands.getErrorLevel(ret) >= 2)
      {
        Log.d("getInstaxName", ret.state.toString() + " " + ret.result.toString());
        DebugLog.write(ret.state.toString());
        DebugLog.write(ret.result.toString());
      }
      else if ((ret.result == PrintEvent.PrintResult.E_FILM_EMPTY) || (ret.result == PrintEvent.PrintResult.E_COVER_OPEN))
      {
        ret.update(PrintEvent.PrintState.ST_IDLE, PrintEvent.PrintResult.RET_OK);
      }

      return ret;
    case 1:
      ret.update(PrintEvent.PrintState.ST_BUSY, PrintEvent.PrintResult.E_NOT_SUPPORTED);

      commands.close();

      return ret;
    }

    ret.update(PrintEvent.PrintState.ST_BUSY, PrintEvent.PrintResult.E_NOT_SUPPORTED);

    commands.close();

    return ret;
  }

  /**
   * Connects, calls commands.startPrint with the listener, and requires exactly ST_IDLE with
   * RET_OK. The connection is closed on both the failure and the success path.
   */
  public synchronized PrintEvent startPrint(HexListener listener)
  {
    PrintEvent ret = new PrintEvent();

    DebugLog.write("[StartPrint]");
    if (!(initialized))
    {
      ret.update(PrintEvent.PrintState.ST_BUSY, PrintEvent.PrintResult.E_NOT_INITIALIZE);
      Log.d("StartPrint", ret.state.toString() + " " + ret.result.toString());

      return ret;
    }

    DebugLog.write("ConnectInstax");
    ret = commands.connect();

    if (commands.getErrorLevel(ret) >= 2)
    {
      Log.d("ConnectInstax", ret.state.toString() + " " + ret.result.toString());

      return ret;
    }
    DebugLog.write(ret.state.toString());
    DebugLog.write(ret.result.toString());

    DebugLog.write("[StartPrint]");
    ret = commands.startPrint(listener);

    if ((ret.state != PrintEvent.PrintState.ST_IDLE) || (ret.result != PrintEvent.PrintResult.RET_OK))
    {
      Log.d("StartPrint", ret.state.toString() + " " + ret.result.toString());
      commands.close();

      return ret;
    }
    DebugLog.write(ret.state.toString());
    DebugLog.write(ret.result.toString());

    commands.close();

    return ret;
  }
}
