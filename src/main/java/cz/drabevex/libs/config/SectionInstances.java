/*
 * Presents the instance IDs of one config section as a set of enumeration values. Every query asks
 * the config for the section's current instance IDs, so the values follow instances as they are
 * added or removed. Display names come from a resolver applied to each instance's section, with
 * the raw ID as the fallback.
 */
package cz.drabevex.libs.config;

import java.util.List;

public class SectionInstances implements EnumSource
{
   private final Config         config;
   private final String         sectionKey;
   private final boolean        defaultValue;

   private final DisplayNameResolver nameResolver;

   public SectionInstances(Config config, String sectionKey, boolean defaultValue)
   {
      this.config = config;
      this.sectionKey = sectionKey;
      this.defaultValue = defaultValue;
      // Without an explicit resolver, display names come from the shared default resolver.
      this.nameResolver = DefaultNameResolver.INSTANCE;
   }

   public SectionInstances(Config config, String sectionKey, DisplayNameResolver nameResolver, boolean defaultValue)
   {
      this.config = config;
      this.sectionKey = sectionKey;
      this.defaultValue = defaultValue;
      this.nameResolver = nameResolver;
   }

   @Override
   public boolean hasDefaultValue()
   {
      return defaultValue;
   }

   @Override
   public String getDefaultValue()
   {
      // When the default is enabled it is the first listed instance, or "" if the section has no
      // instances, so ["a","b"] gives "a" and [] gives "".
      if (!defaultValue) return null;

      List<String> instances = this.instanceList();
      if (instances.isEmpty()) return "";

      return instances.get(0);
   }

   private List<String> instanceList()
   {
      // Not cached: each call asks the config again, so consecutive calls can see different lists.
      return config.getInstanceIDs(sectionKey);
   }

   @Override
   public String[] getValues()
   {
      List<String> instances = this.instanceList();
      return instances.toArray(new String[0]);
   }

   @Override
   public boolean hasValue(String value)
   {
      // A null value never counts as an instance, even if the list could hold one.
      if (value == null) return false;
      return this.instanceList().contains(value);
   }

   @Override
   public String getLocalizedValue(String srcKey, String value)
   {
      String ret = value;
      // The raw ID is returned when no resolver is set or when no instance exists for that ID.
      if (nameResolver != null)
      {
         ConfigSection cs = config.getInstance(sectionKey, value);
         if (cs != null) ret = nameResolver.resolveDisplayName(cs);
      }
      return ret;
   }

   public String getSectionKey()
   {
      return sectionKey;
   }
}
