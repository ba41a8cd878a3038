/*
 * Runs several validators in order and succeeds only if all of them do.
 */
package cz.drabevex.libs.config;

import cz.drabevex.libs.app.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ValidatorChain implements ConfigValidator
{
   private final List<ConfigValidator> validators = new ArrayList<ConfigValidator>();

   public ValidatorChain()
   {
   }

   public ValidatorChain(ConfigValidator... validators)
   {
      Collections.addAll(this.validators, validators);
   }

   /**
    * Package-private; appends in the given order and returns this for chaining.
    */
   ValidatorChain add(ConfigValidator... validators)
   {
      Collections.addAll(this.validators, validators);
      return this;
   }

   @Override
   public boolean validate(Config config, ConfigSection section, ConfigValues values, Messages msg)
   {
      boolean result = true;
      // Stops at the first failing validator, so the later ones neither run nor add messages. An
      // empty chain returns true.
      for (ConfigValidator validator : validators)
      {
         if (!validator.validate(config, section, values, msg))
         {
            result = false;
            break;
         }
      }

      return result;
   }
}
