/*
 * Converts order payloads to and from bytes with Java serialization. Null, String, String[],
 * Authentication and Boolean values pass through unchanged in both directions. Any other value is
 * encoded to a byte array, and decoding accepts only an allowed set of class names.
 */
package renviLio.EIB.Engine;

import renviLio.EIB.Engine.Exception.EncodeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerializableCodec implements IProtocolCodec {
    private static final Logger LOGGER = LoggerFactory.getLogger(SerializableCodec.class);

    public Object encode(Object data) throws EncodeException {
        if(data == null) return data;          //判空
        if ((data instanceof String) || (data instanceof String[]) || (data instanceof Authentication) || (data instanceof Boolean))  return data;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ObjectOutputStream obs = new ObjectOutputStream(out);
            obs.writeObject(data);
            obs.close();
        } catch (Exception e) {
            throw new EncodeException(e);
        }
        return out.toByteArray();
    }

    public Object decode(Object data) {
        if(data == null) return data;          //判空
        if ((data instanceof String) || (data instanceof String[]) || (data instanceof Authentication) || (data instanceof Boolean)) return data;
        Object result = null;
        try {
            ByteArrayInputStream ios = new ByteArrayInputStream((byte[]) data);
            ObjectInputStream ois = new ObjectInputStream(ios) {
                //只解码java.lang、java.util、java.math中的类及基本类型数组，拒绝远端数据中的其他类
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // The whole name must match: a primitive array such as "[B" or "[[I", or a
                    // class directly in java.lang, java.util or java.math, optionally as an object
                    // array such as "[Ljava.lang.String;". A subpackage such as
                    // java.util.concurrent fails, because [^.]+ allows no further dot.
                    if (!desc.getName().matches("\\[+[A-Z]|(\\[+L)?java\\.(lang|util|math)\\.[^.]+")) throw new InvalidClassException(desc.getName(), "不允许解码的类");
                    return super.resolveClass(desc);
                }
            };
            result = ois.readObject();
            ois.close();
        } catch (Exception e) {
            // Any failure, including data that is not a byte array or a rejected class, is logged
            // and gives null rather than an exception.
            LOGGER.error("解码出错", e);
        }
        return result;
    }
}
