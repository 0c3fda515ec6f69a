/*
 * Checks that the DAO keeps one row per model. Three inserts over two models must leave two rows,
 * with the later X1 insert replacing the earlier one. Each row's manufacturer and nested update
 * info must read back intact.
 */
package com.torneren.V3.provider;

import static org.junit.Assert.assertEquals;

import com.torneren.V3.host.AppHost;
import com.torneren.V3.model.UpdateInfoEntity;
import com.torneren.V3.provider.dao.ManufacturerVersionDao;
import com.torneren.V3.provider.dao.entity.ManufacturerVersionEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The firmware-version table, written and read through the content provider. */
@RunWith(RobolectricTestRunner.class)
public class ManufacturerVersionDaoTest {

	/**
	 * Builds a row whose update-info version name is the model and version joined by a dash, so
	 * each row read back can be matched to its own pair. The manufacturer and build time are the
	 * same for every row.
	 */
	private static ManufacturerVersionEntity row(String model, String version) {
		ManufacturerVersionEntity entity = new ManufacturerVersionEntity();
		entity.setManufacturer("standin");
		entity.setModel(model);
		entity.setVersion(version);
		entity.setBuildtime("1496318400");
		UpdateInfoEntity.UpdateInfo info = new UpdateInfoEntity.UpdateInfo();
		info.setVersion_name(model + "-" + version);
		entity.setUpdateInfo(info);
		return entity;
	}

	@Test
	public void rowsAreWrittenReadAndReplacedPerModel() {
		ManufacturerVersionDao dao = new ManufacturerVersionDao(new AppHost().app());
		dao.insert(row("X1", "V1.0.0"));
		dao.insert(row("X2", "V2.0.0"));
		// This uses the same model as the first insert, so findAll must give two rows, not three,
		// with X1 at V1.1.0.
		dao.insert(row("X1", "V1.1.0"));

		List<ManufacturerVersionEntity> rows = dao.findAll();
		assertEquals(2, rows.size());
		for (ManufacturerVersionEntity entity : rows) {
			String expected = entity.getModel().equals("X1") ? "V1.1.0" : "V2.0.0";
			assertEquals(expected, entity.getVersion());
			assertEquals(entity.getModel() + "-" + expected, entity.getUpdateInfo().getVersion_name());
			assertEquals("standin", entity.getManufacturer());
		}
	}
}
