package com.torneren.V3.provider;

import static org.junit.Assert.assertEquals;

import com.torneren.V3.host.AppHost;
import com.torneren.V3.model.UpdateInfoEntity;
import com.torneren.V3.provider.dao.FacturerVersionDao;
import com.torneren.V3.provider.dao.entity.FacturerVersionEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The firmware-version table, written and read through the content provider. */
@RunWith(RobolectricTestRunner.class)
public class FacturerVersionDaoTest {

	private static FacturerVersionEntity row(String model, String version) {
		FacturerVersionEntity entity = new FacturerVersionEntity();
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
		FacturerVersionDao dao = new FacturerVersionDao(new AppHost().app());
		dao.insert(row("X1", "V1.0.0"));
		dao.insert(row("X2", "V2.0.0"));
		dao.insert(row("X1", "V1.1.0"));

		List<FacturerVersionEntity> rows = dao.findAll();
		assertEquals(2, rows.size());
		for (FacturerVersionEntity entity : rows) {
			String expected = entity.getModel().equals("X1") ? "V1.1.0" : "V2.0.0";
			assertEquals(expected, entity.getVersion());
			assertEquals(entity.getModel() + "-" + expected, entity.getUpdateInfo().getVersion_name());
			assertEquals("standin", entity.getManufacturer());
		}
	}
}
