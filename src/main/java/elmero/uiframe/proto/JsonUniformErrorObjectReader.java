package elmero.uiframe.proto;

import com.android.json.stream.JsonObjectReader;
import com.android.json.stream.JsonReader;

import java.io.IOException;

/** Json object reader that throws a UniformErrorException
 *  when the object read is a UniformErrorResponse carrying an error.
 */
public class JsonUniformErrorObjectReader extends JsonObjectReader
{
	public JsonUniformErrorObjectReader(JsonReader reader) {
		super(reader);
	}

	/**
	 * The check runs after super fills root, so the error fields are populated. Roots of other
	 * types, or without an error, return normally.
	 */
	public void readObject(Object root) throws UniformErrorException, IOException, Exception {
		super.readObject(root);
		if (root instanceof UniformErrorResponse) {
			UniformErrorResponse errorObj = (UniformErrorResponse) root;
			if (errorObj.hasError()) {
				throw new UniformErrorException(errorObj.errorCode, errorObj.errorMessage);
			}
		}
	}
}
