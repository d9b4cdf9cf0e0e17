/*
 * Tracks which payroll calculations still use each in-memory provider cache, and empties a cache
 * once no calculation uses it. Provider names are kept in a static list without duplicates. Each
 * calculation marks its use of a provider with an entry in the "UsageControl-" plus name cache,
 * keyed by the payroll key. clearCache removes the caller's marks and closes and clears every
 * provider cache left without marks, so addUsageControl must run before clearCache for a provider
 * to survive a sibling's clear.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.pes.model.CalculoTypeProvider;
import br.com.meldaria.pes.model.folha.cache.GlobalInMemoryEntityCache;
import br.com.meldaria.pes.model.folha.cache.InMemoryEntityCallable;
import br.com.meldaria.pes.model.folha.reviewed.providers.InMemoryCalculoProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

public class PayrollCalculatorCacheManager {
	/**
	 * Only names in this list are checked by clearCache. A name is dropped once its cache has been
	 * cleared.
	 */
	private static List<String> nameProvidesCache = new ArrayList<>();

	
	public static void addNameProviderCache(String nameProvider) {
		if (!nameProvidesCache.contains(nameProvider)) {
			nameProvidesCache.add(nameProvider);
		}
	}

	public static void addNameProviderCache(String... nameProvider) {
		for (String nameP : nameProvider) {
			addNameProviderCache(nameP);
		}
	}
	
	public static void addNameProviderCache(InMemoryCalculoProvider... provider) {
		for (InMemoryCalculoProvider p : provider) {
			String name = p.getProviderName();
			addNameProviderCache(name);
		}
	}
	
	/**
	 * Stores the date of first use under the payroll key. Later calls for the same key and
	 * provider keep the original date.
	 */
	public static void addUsageControl(String payrollKey, String nameProvider) {
		String name = "UsageControl-" + nameProvider;
		if (GlobalInMemoryEntityCache.getSingleton().get(name, payrollKey) == null) {
			GlobalInMemoryEntityCache.getSingleton().put(name, new Date(), payrollKey);
		}
	}


	public static void addUsageControl(String payrollKey, String... nameProvider) {
		for (String nameP : nameProvider) {
			addUsageControl(payrollKey, nameP);
		}
	}

	public static void addUsageControl(String payrollKey, InMemoryCalculoProvider... provider) {
		for (InMemoryCalculoProvider p : provider) {
			addUsageControl(payrollKey, p.getProviderName());
		}
	}

	public static void removeUsageControl(String payrollKey, String nameProvider) {
		GlobalInMemoryEntityCache.getSingleton().remove("UsageControl-" + nameProvider, payrollKey);

	}

	public static void removeUsageControl(String payrollKey, String... nameProvider) {
		for (String nameP : nameProvider) {
			removeUsageControl(payrollKey, nameP);

		}
	}

	public static void removeUsageControl(String payrollKey, InMemoryCalculoProvider... provider) {
		for (InMemoryCalculoProvider p : provider) {
			removeUsageControl(payrollKey, p.getProviderName());
		}
	}


	public static void clearCache(String payrollKey) {
		// Both filters accept everything. The callback closes the result set only of values that
		// are CalculoTypeProvider instances and ignores any other value.
		InMemoryEntityCallable closeProviderInMemoryEntity = new InMemoryEntityCallable() {

			@Override
			public void call(Object key, Object value) {
				if (value instanceof CalculoTypeProvider) {
					CalculoTypeProvider provider = (CalculoTypeProvider) value;
					provider.closeResultSet();
				}
				
			}

			@Override
			public boolean isKey(Object key) {
				return true;
			}

			@Override
			public boolean isValue(Object value) {
				return true;
			}
		};

		// A ListIterator is used so names can be removed while iterating without a
		// ConcurrentModificationException.
		ListIterator<String> iter = nameProvidesCache.listIterator();
		while (iter.hasNext()) {
			String nameProvider = iter.next();
			removeUsageControl(payrollKey, nameProvider);
			// True when no usage entry remains. Then every cached CalculoTypeProvider has
			// its result set closed before the cache is cleared, and the name is dropped so later
			// clears skip it.
			if (morePayrollUsingProvider(nameProvider)) {
				GlobalInMemoryEntityCache.getSingleton().call(nameProvider, closeProviderInMemoryEntity);
				GlobalInMemoryEntityCache.getSingleton().clear(nameProvider);
				iter.remove();
			}
		}

	}
	/**
	 * Returns true only when the usage count is 0, not when more payrolls use the provider.
	 */
	private static boolean morePayrollUsingProvider(String nameProvider) {
		// Counts the usage entries left for this provider across all payroll keys.
		return GlobalInMemoryEntityCache.getSingleton().size("UsageControl-" + nameProvider) == 0;
	}


}
